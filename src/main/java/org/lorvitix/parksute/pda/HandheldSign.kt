package org.lorvitix.parksute.pda

/**
 * The pairing code the main computer shows (as text and as a QR) for a new handheld:
 * `parksute-pair:<device id>:<token>`. The prefix may be left off.
 */
object HandheldSign {
    private val CODE = Regex("^(\\d{1,9}):([A-Za-z0-9]{8,})$")

    /** The device id and token in [text], or null when it is not a pairing code. */
    fun parsePairing(text: String): Pair<Int, String>? {
        val m = CODE.matchEntire(text.trim().removePrefix("parksute-pair:").trim()) ?: return null
        val id = m.groupValues[1].toInt()
        return if (id > 0) id to m.groupValues[2] else null
    }
}
