/*
 * Defers a call to CarSettle.choosePay for one vehicle, as a card payment, until invoked.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Vehicle

internal class ChooseCardAction(
    private val settle: CarSettle,
    private val vehicle: Vehicle,
) : () -> Unit {
    override fun invoke() =
        settle.choosePay(vehicle, true)
}
