/*
 * Wraps the validate request as a no-argument function that returns the server's reply text.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Vehicle

/** Asks the server to validate the vehicle's session; the reply is shown to the cashier. */
internal class ValidateCall(
    private val settle: CarSettle,
    private val vehicle: Vehicle,
    private val reason: String?,
    private val remove: Boolean,
) : () -> String {
    /**
     * A null reason is passed through unchanged, along with the remove flag.
     */
    override fun invoke(): String =
        settle.api.validate(vehicle.sessionId, reason, remove)
}
