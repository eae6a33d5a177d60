package org.lorvitix.parksute.pda

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * Built-in thermal printer, reached over Bluetooth SPP as a paired device and driven with
 * ESC/POS bytes over a plain socket.
 *
 * The printer is chosen by finding the paired device by its name. Reading the paired list needs
 * Bluetooth permission, so the caller checks that first.
 */
object Printer {

    // Serial Port Profile UUID for the RFCOMM socket.
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Characters per line. Values outside 24..96 fall back to 32.
     */
    var cols = 32
        set(value) { field = if (value in 24..96) value else 32 }

    // The logo bytes, printed centred at the top of every page when set.
    @Volatile var logo: ByteArray? = null
        private set

    /** Set the logo from its text form; a bad or blank value clears it. */
    fun setLogo(text: String?) { logo = logoBytes(text) }

    /**
     * Build the logo's raster command from its text form: four fields giving a tag, the width in
     * bytes, the height in rows and the base64 bitmap.
     *
     * Returns null if the string is not well formed or does not match its own dimensions, so a bad
     * value can never put garbage bits on a receipt - we just print without a logo.
     */
    fun logoBytes(text: String?): ByteArray? {
        if (text.isNullOrBlank()) return null
        val parts = text.split(':')
        if (parts.size != 4 || parts[0] != "raster") return null
        val w = parts[1].toIntOrNull() ?: return null
        val h = parts[2].toIntOrNull() ?: return null
        // Sanity-bound the width in bytes and the number of rows.
        if (w !in 1..48 || h !in 1..400) return null
        val raw = try { Base64.decode(parts[3], Base64.DEFAULT) } catch (_: IllegalArgumentException) { return null }
        if (raw.size != w * h) return null
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00,
            (w % 256).toByte(), (w / 256).toByte(), (h % 256).toByte(), (h / 256).toByte()))
        out.write(raw)
        out.write(0x0A)                           // the one line-break below the bitmap
        return out.toByteArray()
    }
    // Write the logo, if we have one, centred, before the text. Nothing when it is null.
    private fun writeLogo(out: ByteArrayOutputStream) {
        val l = logo ?: return
        out.write(ALIGN_CENTRE); out.write(l); out.write(ALIGN_LEFT)
    }

    // ESC/POS commands
    private val INIT = byteArrayOf(0x1B, 0x40)
    private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    private val ALIGN_CENTRE = byteArrayOf(0x1B, 0x61, 0x01)
    private val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
    private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
    private val FEED_AND_CUT = byteArrayOf(0x1D, 0x56, 0x42, 0x00)

    /** Raised when the printer cannot be reached, with a line to show on screen. */
    class PrinterError(message: String) : Exception(message)

    /** The paired handheld printer, or null if none is paired. Does not connect. */
    fun findInternal(adapter: BluetoothAdapter?): BluetoothDevice? {
        val bonded = try { adapter?.bondedDevices } catch (_: SecurityException) { null } ?: return null
        // Prefer the device named "InnerPrinter", ignoring spaces and case.
        val exact = bonded.firstOrNull {
            (it.name ?: "").replace(" ", "").equals("InnerPrinter", ignoreCase = true)
        }
        if (exact != null) return exact
        // Fall back to any paired device whose name contains "printer".
        return bonded.firstOrNull {
            val n = it.name ?: ""
            n.contains("printer", ignoreCase = true)
        }
    }

    /**
     * Send ESC/POS bytes to the paired printer and close. Blocking: call off the main thread.
     * Throws PrinterError with a screen-ready message on failure.
     */
    fun print(device: BluetoothDevice, bytes: ByteArray) {
        var socket: BluetoothSocket? = null
        var out: OutputStream? = null
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP)
            socket.connect()
            out = socket.outputStream
            out.write(bytes)
            out.flush()
            // Give the printer time to drain before the socket closes.
            Thread.sleep(400)
        } catch (_: SecurityException) {
            throw PrinterError("This app is not allowed to use Bluetooth. Grant the permission and try again.")
        } catch (_: Exception) {
            throw PrinterError("Could not reach the printer. Check it is paired, then try again.")
        } finally {
            try { out?.close() } catch (_: Exception) {}
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * The receipt as plain text lines, so the same layout can be shown on screen and sent to
     * the printer. Nothing here depends on Android, which is what makes it previewable.
     */
    private fun lines(r: PosApi.Receipt, carPark: String, currency: String): List<String> {
        val out = ArrayList<String>()
        out += centre(if (carPark.isBlank()) "PARKSUTE" else carPark)
        out += centre("PARKING RECEIPT")
        out += rule()
        if (r.plate.isNotBlank()) out += pair("Vehicle", r.plate)
        if (r.ticket.isNotBlank()) out += pair("Ticket", r.ticket)
        out += pair("In" , shortTime(r.entryTime))
        out += pair("Out", shortTime(r.paidAt))
        out += rule()
        if (r.vat > 0) {
            out += pair("Amount", money(r.gross, currency))
            out += pair("VAT (${r.vatMode.lowercase()})", money(r.vat, currency))
        }
        out += pair("TOTAL", money(r.total, currency))
        out += pair("Paid by", r.method)
        // Amount tendered and change, shown only when present.
        r.tendered?.let { out += pair("Cash", money(it, currency)) }
        r.change?.let { out += pair("Change", money(it, currency)) }
        out += rule()
        // The receipt number when there is one, else the payment number.
        if (r.receiptNumber.isNotBlank())      out += pair("Receipt", r.receiptNumber)
        else if (r.paymentNumber.isNotBlank()) out += pair("Payment", r.paymentNumber)
        if (r.invoiceNumber.isNotBlank())      out += pair("Invoice", r.invoiceNumber)
        if (r.servedBy.isNotBlank())           out += pair("Served by", r.servedBy)
        out += ""
        out += centre("Thank you")
        return out
    }

    /** The receipt as ESC/POS bytes, for the built-in printer. */
    fun receipt(r: PosApi.Receipt, carPark: String, currency: String): ByteArray {
        val text = lines(r, carPark, currency)
        val out = ByteArrayOutputStream()
        out.write(INIT)
        out.write(ALIGN_LEFT)
        writeLogo(out)
        text.forEachIndexed { i, l ->
            // Bold the first line and the TOTAL line.
            val emphasise = i == 0 || l.startsWith("TOTAL")
            if (emphasise) out.write(BOLD_ON)
            out.write(line(l))
            if (emphasise) out.write(BOLD_OFF)
        }
        out.write(FEED_AND_CUT)
        return out.toByteArray()
    }

    /**
     * Plain monospaced text lines to ESC/POS, printed as given, with the heading and total lines
     * in bold.
     */
    fun fromLines(lines: List<String>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(INIT)
        out.write(ALIGN_LEFT)
        writeLogo(out)
        for (l in lines) {
            val t = l.trim()
            val emphasise = t == "TAX INVOICE" || t.startsWith("TOTAL") ||
                    t.startsWith("GRAND TOTAL") || t.startsWith("AMOUNT DUE") || t.startsWith("***")
            if (emphasise) out.write(BOLD_ON)
            out.write(line(l))
            if (emphasise) out.write(BOLD_OFF)
        }
        out.write(FEED_AND_CUT)
        return out.toByteArray()
    }

    /**
     * One line for the screen on the state of the printer on this handheld.
     *
     * Needs the Bluetooth permission to look at the paired list. Without it we say so, rather than
     * claim there is no printer.
     */
    fun describe(adapter: BluetoothAdapter?, canAsk: Boolean): String {
        if (!canAsk) return "Printer: allow Bluetooth to check"
        if (adapter == null) return "Printer: none (this handheld has no Bluetooth)"
        if (!adapter.isEnabled) return "Printer: Bluetooth is off - turn it on to use a built-in printer"
        val p = findInternal(adapter) ?: return "Printer: none found on this handheld - receipts print at the booth on Auto"
        val name = try { p.name } catch (_: SecurityException) { null }
        return "Printer: ${name ?: "found"} (built in)"
    }

    /** The receipt as the text it would print, one line per row. */
    fun preview(r: PosApi.Receipt, carPark: String, currency: String): String =
        lines(r, carPark, currency).joinToString("\n")

    /**
     * The entry ticket: header lines, a parking-ticket body with the issue time, ticket and plate,
     * a QR code for [qrPayload], and footer lines.
     */
    fun ticket(
        ticketNumber: String, plate: String, entryTime: String,
        header: List<String>, footer: List<String>, qrPayload: String,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(INIT)
        out.write(ALIGN_LEFT)
        writeLogo(out)

        // header, first line emphasised
        header.forEachIndexed { i, h ->
            if (i == 0) out.write(BOLD_ON)
            out.write(block(centre(h)))
            if (i == 0) out.write(BOLD_OFF)
        }
        out.write(line(rule()))
        out.write(block(centre("PARKING TICKET")))
        out.write(block(pair("Issued:", shortTime(entryTime))))
        out.write(block(pair("Ticket No:", ticketNumber)))
        out.write(block(pair("Plate No:", plate)))
        out.write(ALIGN_CENTRE)   // centre the QR
        out.write(qr(qrPayload, moduleSize = 8))
        out.write(ALIGN_LEFT)     // back to left align
        out.write(line(rule()))
        footer.forEach { out.write(block(centre(it))) }
        out.write(byteArrayOf(0x1B, 0x64, 0x04))
        return out.toByteArray()
    }

    /**
     * Build an ESC/POS QR block for [data]; the printer renders the code itself.
     */
    private fun qr(data: String, moduleSize: Int): ByteArray {
        val bytes = data.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00))
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, moduleSize.toByte()))
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31))
        val len = bytes.size + 3
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, (len % 256).toByte(), (len / 256).toByte(), 0x31, 0x50, 0x30))
        out.write(bytes)
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))
        return out.toByteArray()
    }

    private fun doubleRule(): String = "=".repeat(cols)

    /**
     * A short printer test page. It is not a receipt and says so.
     */
    @Throws(IOException::class)
    fun selfTest(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(INIT)
        out.write(ALIGN_LEFT)
        writeLogo(out)
        out.write(BOLD_ON)
        out.write(block(centre("PARKSUTE")))
        out.write(BOLD_OFF)
        out.write(block(centre("printer test")))
        out.write(line(rule()))
        out.write(line("If you can read this line the"))
        out.write(line("Bluetooth path works end to end."))
        out.write(line(rule()))
        out.write(line("NOT a receipt. No payment taken."))
        out.write(FEED_AND_CUT)
        return out.toByteArray()
    }

    private fun line(s: String): ByteArray = (s + "\n").toByteArray(Charsets.ISO_8859_1)

    // The line builders return List<String>; write each one as its own printed line.
    private fun block(list: List<String>): ByteArray {
        val o = ByteArrayOutputStream(); for (s in list) o.write(line(s)); return o.toByteArray()
    }

    private fun rule(): String = "-".repeat(cols)

    // ---- wrapping: long names and the plate must not run off the narrow roll --------------------

    private fun centre(s: String): List<String> = wrap(s).map { l ->
        val pad = (cols - l.length) / 2
        if (pad > 0) " ".repeat(pad) + l else l
    }

    private fun wrap(s: String): List<String> {
        val text = s.trim()
        if (text.length <= cols) return listOf(text)
        // The fewest lines the text can take at full width, then the narrowest width from an even
        // split upwards that still wraps it into that many lines, so the lines come out balanced.
        val minLines = Math.ceil(text.length.toDouble() / cols).toInt()
        val needed = Math.ceil(text.length.toDouble() / minLines).toInt()
        for (w in needed..cols) {
            val got = greedy(text, w)
            if (got.size <= minLines && got.all { it.length <= cols }) return got
        }
        return greedy(text, cols)   // no balanced width found: plain wrap at full width
    }

    private fun greedy(text: String, width: Int): List<String> {
        val out = ArrayList<String>()
        var rest = text
        while (rest.length > width) {
            var cut = rest.lastIndexOf(' ', width)
            if (cut <= 0) cut = width
            out += rest.substring(0, cut).trim()
            rest = rest.substring(cut).trim()
        }
        if (rest.isNotEmpty()) out += rest
        return out
    }

    /** Left and right on one line where they fit, otherwise the value lands on its own line. */
    private fun pair(label: String, value: String): List<String> {
        if (label.length + value.length + 1 <= cols) {
            return listOf(label + " ".repeat(cols - label.length - value.length) + value)
        }
        val out = ArrayList<String>()
        out += label
        for (v in wrap(value)) {
            val pad = cols - v.length
            out += if (pad > 0) " ".repeat(pad) + v else v
        }
        return out
    }

    private fun money(v: Double, currency: String): String = "$currency " + "%.2f".format(v)

    // Print an ISO timestamp as DD/MM/YYYY HH:MM:SS; shorter input is returned as it is.
    private fun shortTime(iso: String): String =
        if (iso.length >= 19) {
            try {
                val d = iso.substring(8, 10)
                val m = iso.substring(5, 7)
                val y = iso.substring(0, 4)
                val t = iso.substring(11, 19)
                "$d/$m/$y $t"
            } catch (_: Exception) { iso.take(19).replace('T', ' ') }
        } else iso
}
