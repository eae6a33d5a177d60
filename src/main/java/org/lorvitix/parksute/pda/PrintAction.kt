/*
 * Sends the prepared bytes to the handheld printer's device when invoked.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.CarSettle.Where

internal class PrintAction(
    private val where: Where.Handheld,
    private val bytes: ByteArray,
) : () -> Unit {
    override fun invoke() =
        Printer.print(where.device, bytes)
}
