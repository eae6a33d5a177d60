/*
 * Drives the hardware check screen under Robolectric, checking the text it shows for each kind of
 * input. Each test opens MainActivity, clicks its hardware button and builds HardwareActivity from
 * the intent that click started. It then feeds the screen fake input: key events with chosen
 * timestamps, a mock NFC tag, a camera scan result, or a Bluetooth printer from FakePrinter. The
 * helpers open and text are shared by all four tests. The printer test changes FakePrinter's
 * pairing between clicks and gets a different result each time, so pairing must be set before the
 * button is pressed.
 */
package org.lorvitix.parksute.pda

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** The hardware check screen, opened from the setup pane's btnHardware. */
@RunWith(RobolectricTestRunner::class)
class HardwareActivityTest {

    private fun open(): HardwareActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnHardware)!!.performClick()
        // The click does not start the activity. The started intent is taken from the shadow and
        // used to build the screen, so it starts as the setup pane would launch it.
        val started = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(HardwareActivity::class.java, started).setup().get()
    }

    private fun HardwareActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test fun keyTraceTimingAndScanCaptureVerdict() {
        val h = open()
        // Each key goes down at 1000 + i·gap ms. Four keys 30 ms apart land at 1000, 1030, 1060
        // and 1090, which gives three gaps for the timing line to average and count.
        fun keys(codes: List<Int>, gap: Long) = codes.forEachIndexed { i, c ->
            h.dispatchKeyEvent(KeyEvent(1000L + i * gap, 1000L + i * gap, KeyEvent.ACTION_DOWN, c, 0))
        }
        keys(listOf(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER), 30)
        assertEquals("427⏎", h.text(R.id.txtScanRaw))
        // All three gaps are 30 ms and count as fast. The Enter ends the scan, and the verdict
        // shows the three characters typed before it.
        assertEquals("30 ms average between keys  ·  3 fast / 0 slow  ·  looks like a SCANNER", h.text(R.id.txtScanTiming))
        assertEquals("ScanCapture accepted: \"427\"  (3 chars)", h.text(R.id.txtScanVerdict))
        assertEquals(View.VISIBLE, h.findViewById<View>(R.id.txtScanVerdict)!!.visibility)

        h.findViewById<View>(R.id.btnClear)!!.performClick()
        // Both gaps of 400 ms count as slow, so the trace reads as typing and the ScanCapture
        // verdict stays hidden.
        keys(listOf(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER), 400)
        assertEquals("400 ms average between keys  ·  0 fast / 2 slow  ·  looks like TYPING", h.text(R.id.txtScanTiming))
        assertEquals(View.GONE, h.findViewById<View>(R.id.txtScanVerdict)!!.visibility)

        // two quick keys, a pause, then Enter by hand: not a scan
        h.findViewById<View>(R.id.btnClear)!!.performClick()
        keys(listOf(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2), 30)
        // The 2 goes down at 1030 and this Enter at 2000, 970 ms later. That one slow last gap is
        // enough to keep the input from being accepted as a scan.
        h.dispatchKeyEvent(KeyEvent(2000L, 2000L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0))
        assertEquals(View.GONE, h.findViewById<View>(R.id.txtScanVerdict)!!.visibility)
    }

    @Test fun nfcTagShowsItsUid() {
        val app = RuntimeEnvironment.getApplication()
        // The NFC feature and an enabled adapter are both set before open, so the screen starts in
        // its ready state.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = NfcAdapter.getDefaultAdapter(app)
        shadowOf(nfc).setEnabled(true)
        val h = open()
        assertEquals("NFC ready — hold a card against the back of the unit.", h.text(R.id.txtNfcState))
        // createMockTag is a hidden static method on Tag, reached by reflection. Here it builds a
        // tag with the three-byte UID 04 A1 2B and a single technology entry.
        val tag = ReflectionHelpers.callStaticMethod<Tag>(Tag::class.java, "createMockTag",
            from(ByteArray::class.java, byteArrayOf(0x04, 0xA1.toByte(), 0x2B)),
            from(IntArray::class.java, intArrayOf(1)), from(Array<Bundle>::class.java, arrayOf(Bundle())),
            from(Long::class.javaPrimitiveType, 0L))
        shadowOf(nfc).dispatchTagDiscovered(tag)
        // The decimal value comes from the reversed bytes: 0x2BA104 = 43·65536 + 161·256 + 4 =
        // 2859268.
        assertEquals("UID        : 04A12B\nUID (rev)  : 2BA104\nas decimal : 2859268\nbytes      : 3\n" +
            "supports   : NfcA", h.text(R.id.txtNfcResult))
    }

    @Test fun cameraResultOrCancelled() {
        val h = open()
        // The loop makes one pass with RESULT_OK and a scanned value, and one with RESULT_CANCELED
        // and no data. Each pass clicks scan again, so there is a fresh request to answer.
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().putExtra(Intents.Scan.RESULT, "T1001")
            .putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128"), Activity.RESULT_CANCELED to null)) {
            h.findViewById<View>(R.id.btnCameraScan)!!.performClick()
            // The result is delivered against the intent of the request just started, which is how
            // the shadow matches it to the pending startActivityForResult.
            shadowOf(h).receiveResult(shadowOf(h).nextStartedActivityForResult.intent, code, data)
            assertEquals(if (data != null) "read: \"T1001\"  (5 chars, CODE_128)" else "(cancelled)",
                h.text(R.id.txtCameraResult))
        }
    }

    @Test fun printerSelfTestReachesThePairedPrinterOrSaysNoneIsPaired() {
        val printer = FakePrinter()
        printer.paired(false)
        val h = open()
        h.findViewById<View>(R.id.btnPrintTest)!!.performClick()
        // The result line is not set at once by the click, so the looper is idled until the
        // message appears.
        Stubs.waitFor { h.text(R.id.txtPrintResult) == "No paired printer found. Check Bluetooth pairing." }
        printer.paired(true)
        h.findViewById<View>(R.id.btnPrintTest)!!.performClick()
        Stubs.waitFor { h.text(R.id.txtPrintResult) == "Printed. If paper came out, this path works." }
        // The self-test output ends with this line followed directly by the feed-and-cut sequence.
        assertTrue(printer.text().contains("NOT a receipt. No payment taken.\n" + FakePrinter.FEED_AND_CUT))
    }
}
