/*
 * Turns a scanned string into what gets looked up at the Pos. Plain text passes through trimmed,
 * while JSON is split into a booking code, a ticket order id or a plate. JSON that fails to parse
 * or fits no case falls back to the trimmed raw text.
 */
package org.lorvitix.parksute.pda

import java.util.Locale

import org.json.JSONObject

/**
 * What to send to the Pos from a raw barcode/QR payload.
 */
object ScanPayload {

    /** The lookup sent to the Pos, the plate if known, whether it came from a ticket QR, and a booking code if any. */
    data class Scanned(val lookup: String, val plate: String?, val wasTicketQr: Boolean, val booking: String? = null)

    /**
     * Ten characters from an alphabet without 0, 1, I, L, O and U. isBookingCode also requires at
     * least one letter, so "2345678923" is rejected.
     */
    private val BOOKING_CODE = Regex("^[2-9A-HJKMNP-TV-Z]{10}\$")

    fun isBookingCode(s: String): Boolean = BOOKING_CODE.matches(s) && s.any { it in 'A'..'Z' }

    fun parse(raw: String): Scanned {
        val t = raw.trim()
        if (!t.startsWith("{")) return Scanned(t, null, false, null)
        return try {
            val j = JSONObject(t)
            // A booking QR carries its code in "c".
            if (j.optString("t") == "bk") {
                val code = j.optString("c", "").trim().uppercase()
                // The code is uppercased before the check, so lowercase codes pass; an invalid
                // code sends the whole JSON text as lookup.
                if (isBookingCode(code)) Scanned(code, null, false, code) else Scanned(t, null, false, null)
            } else {
                val order = j.optString("orderId", "").trim()
                val car = j.optString("carNo", "").trim()
                when {
                    // A booking code rides in orderId; don't treat it as a ticket order.
                    isBookingCode(order.uppercase()) ->
                        Scanned(car.ifEmpty { order.uppercase() }, car.takeIf { it.isNotEmpty() }, false, order.uppercase())
                    // The order id wins over carNo as lookup, and the plate rides along:
                    // {"orderId":"A17","carNo":"ABC123"} gives lookup "A17", plate "ABC123",
                    // ticket true.
                    order.isNotEmpty() -> Scanned(order, car.takeIf { it.isNotEmpty() }, true)
                    car.isNotEmpty() -> Scanned(car, car, true)
                    else -> Scanned(t, null, false)
                }
            }
        } catch (e: Exception) {
            Scanned(t, null, false)
        }
    }
}
