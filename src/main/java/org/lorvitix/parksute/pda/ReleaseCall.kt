/*
 * Wraps the release request for the vehicle's session as a no-argument function returning the
 * Released result.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Released
import org.lorvitix.parksute.pda.PosApi.Vehicle

internal class ReleaseCall(
    private val settle: CarSettle,
    private val vehicle: Vehicle,
) : () -> Released {
    override fun invoke(): Released =
        settle.api.release(vehicle.sessionId)
}
