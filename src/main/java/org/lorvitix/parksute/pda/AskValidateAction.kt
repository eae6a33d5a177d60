/*
 * Defers CarSettle.askValidate for the captured vehicle until the function is invoked.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Vehicle

internal class AskValidateAction(
    private val settle: CarSettle,
    private val vehicle: Vehicle,
) : () -> Unit {
    override fun invoke() =
        settle.askValidate(vehicle)
}
