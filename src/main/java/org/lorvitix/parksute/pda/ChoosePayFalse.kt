/*
 * Defers a call to CarSettle.choosePay for one vehicle, with the flag false, until invoked.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Vehicle

internal class ChoosePayFalse(
    private val settle: CarSettle,
    private val vehicle: Vehicle,
) : () -> Unit {
    override fun invoke() =
        settle.choosePay(vehicle, false)
}
