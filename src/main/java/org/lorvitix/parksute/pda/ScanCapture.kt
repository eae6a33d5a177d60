package org.lorvitix.parksute.pda

import android.view.KeyEvent

/**
 * Turns the key stream of a hardware barcode scanner into scans.
 *
 * A barcode scanner types the code as fast key events, then presses Enter.
 *
 * So we watch key events ourselves. The whole scan lands within a short gap between keys, while a
 * person types slower. Slow keys reset the buffer and pass through untouched, so typing a plate by
 * hand is unaffected.
 *
 * Call [onKeyDown] from the activity's key handling.
 */
class ScanCapture(private val onScan: (String) -> Unit) {

    private val buffer = StringBuilder()
    private var lastKeyAt = 0L
    private val humanGapMs = 120L

    /**
     * Offer a key event to the capture.
     *
     * Returns true once a complete scan has been delivered, so the caller can swallow the Enter
     * key instead of passing it on to the focused field.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val nowMs = event.eventTime
        val gap = nowMs - lastKeyAt
        lastKeyAt = nowMs

        return when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                val code = buffer.toString().trim()
                buffer.clear()
                if (code.length > 1 && gap <= humanGapMs) {
                    onScan(code)
                    true
                } else {
                    false // too short, or Enter pressed by hand: not a scan, let the key through untouched
                }
            }
            else -> {
                val char = event.unicodeChar.toChar()
                if (char == '\u0000') {
                    // Non-printing key, not part of any scan.
                    false
                } else {
                    // A real scanner types fast enough to fit under the gap, a human doesn't
                    // so the buffer starts over once the typing pauses.
                    if (gap > humanGapMs && buffer.isNotEmpty()) {
                        buffer.clear()
                    }
                    buffer.append(char)
                    false // Keep letting the characters through
                }
            }
        }
    }

    /** Drop anything half-typed. */
    fun reset() { buffer.clear() }
}
