/*
 * Reports a completed release to the cashier, then refreshes the screen.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Released

internal class ReleasedAction(
    private val settle: CarSettle,
) : (Released) -> Unit {
    override fun invoke(r: Released) {
        // The gate text is appended only when gateError is non-null. For example, plate ABC with
        // reason paid and no error gives "Let out ABC — paid."
        val gate = if (r.gateError != null) " Gate: ${r.gateError}" else ""
        settle.toast("Let out ${r.plate} — ${r.reason}.$gate")
        settle.onChanged()
    }
}
