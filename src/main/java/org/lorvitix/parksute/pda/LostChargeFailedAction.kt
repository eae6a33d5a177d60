/*
 * Error handler that passes the failure and its vehicle to CarSettle.lostChargeFailed.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Vehicle

internal class LostChargeFailedAction(
    private val settle: CarSettle,
    private val vehicle: Vehicle,
) : (Exception) -> Unit {
    override fun invoke(e: Exception) =
        settle.lostChargeFailed(e, vehicle)
}
