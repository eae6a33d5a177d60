/*
 * Success handler that passes the pay Receipt to CarSettle.paid.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.PosApi.Receipt

internal class ConfirmPaidAction(
    private val settle: CarSettle,
) : (Receipt) -> Unit {
    override fun invoke(r: Receipt) =
        settle.paid(r)
}
