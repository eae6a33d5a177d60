/*
 * Takes the validate reply, shows it as a toast, then refreshes through onChanged.
 */
package org.lorvitix.parksute.pda

/** Shows the server's reply to a validation and refreshes the screen. */
internal class ValidateSaid(
    private val settle: CarSettle,
) : (String) -> Unit {
    override fun invoke(said: String) {
        settle.toast(said)
        settle.onChanged()
    }
}
