/*
 * Wraps the pay request as a no-argument function returning the Receipt, using the vehicle,
 * method, reference, discount and reason fixed at construction.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.PayMethod
import org.lorvitix.parksute.pda.PosApi.Receipt
import org.lorvitix.parksute.pda.PosApi.Vehicle

/** Charges the vehicle's total, with the part amount when one was set. */
internal class PayCall(
    private val settle: CarSettle,
    private val vehicle: Vehicle,
    private val method: PayMethod,
    private val reference: String?,
    private val discount: Double,
    private val reason: String?,
    private val part: Double?,
) : () -> Receipt {
    /**
     * The method goes as its code, the vehicle's total goes beside discount, and the third argument
     * is always null.
     */
    override fun invoke(): Receipt =
        settle.api.pay(
            vehicle.sessionId, method.code, null, vehicle.total, reference,
            discount, reason, part)
}
