/*
 * Serves as the print callback when nothing should be printed.
 */
package org.lorvitix.parksute.pda

/** Does nothing. */
internal object PrintNoop : () -> Unit {
    override fun invoke() {}
}
