/*
 * Receives an amount and an explanation, then forwards them with the captured vehicle and pay
 * method to CarSettle.quoteLost.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.PayMethod
import org.lorvitix.parksute.pda.PosApi.Vehicle

internal class QuoteLostAction(
    private val settle: CarSettle,
    private val vehicle: Vehicle,
    private val method: PayMethod,
) : (Double, String) -> Unit {
    override fun invoke(d: Double, why: String) =
        settle.quoteLost(vehicle, method, d, why)
}
