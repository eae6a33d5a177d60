/*
 * Success handler that sends the lost-charge Receipt to CarSettle.paid, the same path ordinary
 * payments take.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Receipt

internal class LostPaidAction(
    private val settle: CarSettle,
) : (Receipt) -> Unit {
    override fun invoke(r: Receipt) =
        settle.paid(r)
}
