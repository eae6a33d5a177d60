/*
 * Runs three bench checks on one screen. Key-downs are caught in dispatchKeyEvent, shown raw with
 * the time between them, and also passed to a ScanCapture instance whose callback shows whether it
 * accepted the burst. NFC reader mode is switched on in onResume and off in onPause, and each tag
 * is passed to the UI thread for display. Camera scans go through a launcher registered as a
 * field, and the print test runs on a worker thread that posts its message back. clear() resets
 * the key trace, the gaps, the timestamp and ScanCapture together so they stay in step.
 */
package org.lorvitix.parksute.pda

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanOptions
import org.lorvitix.parksute.pda.databinding.ActivityHardwareBinding

/**
 * Bench-side tool for checking the hardware of a real handheld:
 *
 *  1. What arrives from the trigger scanner? Every key-down is shown raw, with the
 *     time since the last one, to tell a scanner burst from typing.
 *  2. Does the NFC reader give a reading? The card's UID is shown in several framings.
 *  3. Do the camera scanner and the paired printer work?
 *
 * Pairs with [ScanCapture].
 */
class HardwareActivity : AppCompatActivity() {

    companion object {
        fun open(from: Activity) =
            from.startActivity(Intent(from, HardwareActivity::class.java))
    }

    /**
     * Runs only when ScanCapture accepts a value, so the verdict line stays hidden, as clear()
     * leaves it, until a burst is accepted.
     */
    private val scanner = ScanCapture { value ->
        ui.txtScanVerdict.text = "ScanCapture accepted: \"$value\"  (${value.length} chars)"
        ui.txtScanVerdict.visibility = View.VISIBLE
    }

    private lateinit var ui: ActivityHardwareBinding

    private var nfc: NfcAdapter? = null

    // Raw trace of the last burst, plus the gap between keys for timing evidence
    private var lastKeyAt = 0L
    /**
     * Holds only positive intervals, so the first key after a reset adds nothing here.
     */
    private val gaps = ArrayList<Long>()
    private val raw = StringBuilder()

    /**
     * Registered as a field initializer so registration happens before the activity starts. Null
     * or blank contents are shown as a cancel.
     */
    private val cameraScan: ActivityResultLauncher<ScanOptions> = registerForActivityResult(CameraScan.contract()) { result ->
        val v = result?.contents
        ui.txtCameraResult.text = if (v.isNullOrBlank()) {
            "(cancelled)"
        } else {
            "read: \"$v\"  (${v.length} chars, ${result?.formatName})"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivityHardwareBinding.inflate(layoutInflater)
        setContentView(ui.root)

        // Applies the saved paper width to Printer before any print test can run.
        Printer.cols = Prefs(this).paperColumns

        ui.txtDevice.text = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"

        nfc = NfcAdapter.getDefaultAdapter(this)
        ui.txtNfcState.text = when {
            nfc == null      -> "This handheld reports no NFC hardware."
            // The !! cannot throw here, because a null adapter already matched the branch above.
            !nfc!!.isEnabled -> "NFC is switched OFF in Android settings."
            else             -> "NFC ready — hold a card against the back of the unit."
        }

        ui.btnCameraScan.setOnClickListener {
            CameraScan.launch(cameraScan)
        }

        ui.btnClear.setOnClickListener { clear() }
        ui.btnPrintTest.setOnClickListener { printTest() }
        ui.btnBack.setOnClickListener { finish() }

        // Also fills every result field with its placeholder text, the same way the Clear button
        // does.
        clear()
    }

    // ---- 1. Scanner capture ---------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-downs are consumed. Key-ups and other actions go on to the normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Keys at 1000, 1030 and 1065 ms give gaps 0, 30 and 35. The 0 is dropped below.
            val gap = if (lastKeyAt == 0L) 0L else event.eventTime - lastKeyAt
            lastKeyAt = event.eventTime

            val ch = event.unicodeChar.toChar()
            val shown = when {
                event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER -> "⏎"
                // A unicodeChar of 0 means the key has no printable character, so its key code is
                // shown instead.
                ch != 0.toChar()                               -> ch.toString()
                else                                           -> "[key ${event.keyCode}]"
            }
            raw.append(shown)
            if (gap > 0) gaps.add(gap)

            ui.txtScanRaw.text = raw.toString()
            ui.txtScanTiming.text = timingSummary()

            // Feed the key to ScanCapture to see whether this scanner's output,
            // letter by letter and trailing Enter, is accepted on its own.
            scanner.onKeyDown(event.keyCode, event)
            // Returning true keeps the key from reaching focused views, so only this trace and
            // ScanCapture see it.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun timingSummary(): String {
        if (gaps.isEmpty()) return "no timing yet"
        // A gap of 120 ms or less counts as fast. Gaps 30, 35 and 400 give 2 fast, 1 slow and a
        // 155 ms average, so the verdict is typing even though most gaps are fast.
        val fast = gaps.count { it <= 120 }
        val slow = gaps.size - fast
        val avg  = gaps.average().toInt()
        val verdict = if (avg <= 120) "looks like a SCANNER" else "looks like TYPING"
        return "$avg ms average between keys  ·  $fast fast / $slow slow  ·  $verdict"
    }

    private fun clear() {
        raw.setLength(0)
        gaps.clear()
        lastKeyAt = 0L
        scanner.reset()
        ui.txtScanRaw.text = "(pull the scan trigger, or type)"
        ui.txtScanTiming.text = "no timing yet"
        ui.txtScanVerdict.visibility = View.GONE
        ui.txtNfcResult.text = "(no card read yet)"
        ui.txtPrintResult.text = ""
        ui.txtCameraResult.text = "(not tested)"
    }

    // ---- 2. NFC ---------------------------------------------------------------

    override fun onResume() {
        super.onResume()
        // isEnabled is checked again on every resume, so switching NFC on in settings and
        // returning turns reader mode on.
        val a = nfc ?: return
        if (!a.isEnabled) return
        // The tag is posted to the UI thread before any view is touched.
        a.enableReaderMode(
            this,
            { tag -> runOnUiThread { showTag(tag) } },
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
            null
        )
    }

    override fun onPause() {
        super.onPause()
        // Any failure while disabling is swallowed, so pausing always completes.
        try { nfc?.disableReaderMode(this) } catch (_: Throwable) {}
    }

    private fun showTag(tag: Tag) {
        val uid = tag.id
        // For UID bytes 04 A1 2B, hex gives "04A12B" and rev gives "2BA104".
        val hex   = uid?.joinToString("") { "%02X".format(it) } ?: "(none)"
        val rev   = uid?.reversed()?.joinToString("") { "%02X".format(it) } ?: "(none)"
        // The UID read little-endian as a decimal number
        val asDecimal = try {
            // Masking with 0xFF keeps negative bytes from sign-extending. For 04 A1 2B the fold
            // builds 0x2B, then 0x2BA1, then 0x2BA104, which is 2859268.
            uid?.reversed()?.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
        } catch (_: Throwable) {
            null
        }

        ui.txtNfcResult.text = buildString {
            appendLine("UID        : $hex")
            appendLine("UID (rev)  : $rev")
            if (asDecimal != null) appendLine("as decimal : $asDecimal")
            appendLine("bytes      : ${uid?.size ?: 0}")
            // Shows each tech class by its simple name only.
            append("supports   : ${tag.techList.joinToString(", ") { it.substringAfterLast('.') }}")
        }
    }

    // ---- 3. Printer test ------------------------------------------------------

    private fun printTest() {
        ui.txtPrintResult.text = "printing…"
        // The Bluetooth lookup and print run off the main thread, and only the final text is
        // posted back.
        Thread {
            val out = try {
                val m = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                val adapter = m?.adapter
                val dev = Printer.findInternal(adapter)
                when {
                    // A missing adapter or printer gives this message instead of a print attempt.
                    dev == null -> "No paired printer found. Check Bluetooth pairing."
                    else        -> {
                        Printer.print(dev, Printer.selfTest())
                        "Printed. If paper came out, this path works."
                    }
                }
            } catch (e: Throwable) {
                // Any exception from lookup or printing becomes the result text, with a fixed text
                // when it has no message.
                e.message ?: "The print failed."
            }
            runOnUiThread { ui.txtPrintResult.text = out }
        }.start()
    }
}
