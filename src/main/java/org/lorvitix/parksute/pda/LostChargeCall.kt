/*
 * Wraps the lost-ticket charge request as a no-argument function returning the Receipt.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.PayMethod
import org.lorvitix.parksute.pda.PosApi.Receipt
import org.lorvitix.parksute.pda.PosApi.Vehicle

/** Charges the quoted lost-ticket total. */
internal class LostChargeCall(
    private val settle: CarSettle,
    private val vehicle: Vehicle,
    private val total: Double,
    private val method: PayMethod,
    private val reference: String?,
    private val discount: Double,
    private val reason: String?,
) : () -> Receipt {
    /**
     * The argument order differs from pay: total comes before the method code, the third argument
     * is always null, and the reference, discount and optional reason follow.
     */
    override fun invoke(): Receipt =
        settle.api.lostCharge(
            vehicle.sessionId, total, null, method.code, reference, discount, reason)
}
