/*
 * Reports a completed release to the cashier, then refreshes the screen.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Released

internal class ReleasedAction(
    private val settle: CarSettle,
) : (Released) -> Unit {
    override fun invoke(r: Released) {
        val plate = r.plate
        val reason = r.reason
        val gateError = r.gateError
        // The gate text is appended only when gateError is non-null. For example, plate ABC with
        // reason paid and no error gives "Let out ABC — paid."
        val gate = if (gateError != null) " Gate: $gateError" else ""
        settle.toast("Let out $plate — $reason.$gate")
        settle.onChanged()
    }
}
