/*
 * Error handler that passes the failure and its vehicle to CarSettle.priceMoved.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Vehicle

internal class ConfirmPriceMovedAction(
    private val settle: CarSettle,
    private val vehicle: Vehicle,
) : (Exception) -> Unit {
    override fun invoke(e: Exception) =
        settle.priceMoved(e, vehicle)
}
