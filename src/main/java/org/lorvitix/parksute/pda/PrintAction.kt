/*
 * Sends the prepared bytes to the handheld printer's device when invoked.
 */
package org.lorvitix.parksute.pda

import org.lorvitix.parksute.pda.CarSettle.Where

internal class PrintAction(
    private val where: Where,
    private val bytes: ByteArray,
) : () -> Unit {
    /**
     * The cast throws ClassCastException unless where is a Where.Handheld.
     */
    override fun invoke() =
        Printer.print((where as Where.Handheld).device, bytes)
}
