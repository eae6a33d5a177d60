package org.lorvitix.parksute.pda

import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A paired built-in printer under Robolectric's Bluetooth shadows; [text] is what reached its socket. */
class FakePrinter {
    /**
     * Collects every byte written to the shared socket. It is locked on its own monitor because
     * the writes and the test's reads through text() may come from different threads.
     */
    private val got = ByteArrayOutputStream()
    private val adapter = (RuntimeEnvironment.getApplication()
        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device = adapter.getRemoteDevice("00:11:22:33:44:55")

    init {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT")
        shadowOf(device).setName("Inner Printer")
        // Every connect gets this one socket: keep what is written to it.
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(object : PipedOutputStream() {
            // Both write overloads append to got, so bulk writes and single-byte writes land in
            // order in the same buffer.
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(got) { got.write(b, off, len) }
            override fun write(b: Int) = synchronized(got) { got.write(b) }
        })
        paired(true)
    }

    /**
     * Toggles whether this device is in the adapter's bonded set; when off, the set is empty.
     */
    fun paired(on: Boolean) = shadowOf(adapter).setBondedDevices(if (on) setOf(device) else emptySet())
    /**
     * ISO-8859-1 maps each byte to one char of the same value, so control bytes compare exactly
     * with the constants below.
     */
    fun text(): String = synchronized(got) { String(got.toByteArray(), Charsets.ISO_8859_1) }

    companion object {
        const val BOLD = "\u001BE\u0001"
        const val CENTRE = "\u001Ba\u0001"
        const val FEED_AND_CUT = "\u001DVB\u0000"
    }
}

/** Handheld printing from MainActivity, and the layout rules of a 58 mm roll. */
@RunWith(RobolectricTestRunner::class)
class PrinterTest {

    private lateinit var pos: Stubs.Pos
    private lateinit var a: MainActivity
    private lateinit var printer: FakePrinter
    /**
     * Holds the dialogs already handled, so dialog() returns only the next new one.
     */
    private val seen = mutableSetOf<Dialog>()

    @Before fun signIn() {
        printer = FakePrinter()
        Printer.setLogo(null)
        pos = Stubs.startPos()
        a = Stubs.signedIn(pos).get()
        Stubs.waitFor { Printer.logo != null }
    }

    @After fun stop() = pos.stop()

    private fun text(id: Int) = a.findViewById<TextView>(id)!!.text.toString()
    private fun click(id: Int) = a.findViewById<View>(id)!!.performClick()
    private fun dialog() = Stubs.nextDialog(seen) as AlertDialog
    private fun type(q: String) { a.findViewById<EditText>(R.id.edScan)!!.setText(q); click(R.id.btnLookup) }

    private fun payCash(plate: String) {
        type(plate)
        Stubs.waitFor { text(R.id.txtPlate) == plate }
        click(R.id.btnPayCash)
        // Confirms the cash payment dialog with its positive button.
        dialog().getButton(BUTTON_POSITIVE).performClick()
    }

    @Test fun receiptAfterPaymentPrintsLogoBoldTotalAndCut() {
        payCash("ABC123")
        Stubs.waitFor { printer.text().endsWith(FakePrinter.FEED_AND_CUT) }
        val out = printer.text()
        // the stand-in's logo: a raster image 8 bytes wide and 32 rows high, centred at the top
        val logo = String(Printer.logo!!, Charsets.ISO_8859_1)
        assertTrue(logo.startsWith("\u001Dv0\u0000\u0008\u0000\u0020\u0000"))
        assertTrue(out.startsWith("\u001B@\u001Ba\u0000" + FakePrinter.CENTRE + logo + "\u001Ba\u0000"))
        // TOTAL is 5 characters and the amount is padded to 27, so the bold line fills 32 columns
        // before bold is switched off.
        assertTrue(out.contains(FakePrinter.BOLD + "TOTAL" + "AED 30.00".padStart(27) + "\n\u001BE\u0000"))
        assertTrue("DUPLICATE" !in out)
    }

    @Test fun ticketAfterAdmitCarriesItsQrPayload() {
        Stubs.waitFor { a.findViewById<View>(R.id.cardGates)!!.visibility == View.VISIBLE }
        type("QRT123")
        dialog().getButton(BUTTON_POSITIVE).performClick()
        dialog().listView.performItemClick(null, 0, 0)   // the first entry lane
        // The ticket is complete once its heading is in the output and the output ends with the
        // sequence written after it.
        Stubs.waitFor { printer.text().contains("PARKING TICKET") && printer.text().endsWith("\u001Bd\u0004") }
        val ticket = Regex("ticket (T\\d+)").find(text(R.id.txtMessage))!!.groupValues[1]
        val out = printer.text()
        // Finds the QR store command: the first "1P0" after the first GS ( k.
        val store = out.indexOf("\u001D(k").let { out.indexOf("1P0", it) }
        // The two bytes before "1P0" hold a length, low byte first, that also counts "1P0" itself,
        // so 3 is subtracted. For example, bytes 32 and 0 would give 32 − 3 = 29 payload
        // characters.
        val len = out[store - 2].code + out[store - 1].code * 256 - 3
        val data = out.substring(store + 3, store + 3 + len)
        // The payload read back must parse to the ticket number shown in the message, the plate,
        // and true.
        assertEquals(ScanPayload.Scanned(ticket, "QRT123", true), ScanPayload.parse(data))
        assertTrue(out.substring(store + 3 + len).startsWith("\u001D(k\u0003\u00001Q0"))
    }

    @Test fun printToSettingPicksHandheldBoothOrNowhereAndReprints() {
        a.prefs.printTo = "booth"
        payCash("DXB456")
        Stubs.waitFor { text(R.id.txtMessage).startsWith("Paid. The receipt is printing at the booth.") }
        a.prefs.printTo = "handheld"
        printer.paired(false)
        click(R.id.btnPrintAgain)
        // With printTo set to handheld and no paired device, the reprint fails at once, without
        // waiting.
        assertTrue(text(R.id.txtMessage).startsWith("No printer on this handheld."))
        a.prefs.printTo = "auto"
        click(R.id.btnPrintAgain)
        // With printTo set to auto and no paired printer, the copy goes to the booth and nothing
        // reaches the fake socket.
        Stubs.waitFor { text(R.id.txtMessage).startsWith("A copy of the receipt is printing at the booth") }
        assertEquals("", printer.text())
        printer.paired(true)
        click(R.id.btnPrintAgain)
        Stubs.waitFor { printer.text().endsWith(FakePrinter.FEED_AND_CUT) }
        assertTrue(printer.text().contains("DXB456"))
        // the handheld copy is marked in bold under the logo, like the booth's
        assertTrue(printer.text().contains(String(Printer.logo!!, Charsets.ISO_8859_1) + "\u001Ba\u0000" +
            FakePrinter.BOLD + "*** DUPLICATE COPY ***\n"))
    }

    @Test fun narrowRollWrapsBalancedAndPairsFitTheWidth() {
        // cols is set on Printer itself, so every layout below is checked for a 32-column roll.
        Printer.cols = 32
        val r = PosApi.Receipt("ABC123", "T1001", "2024-05-01T08:00:00", "2024-05-01T10:10:00", 30.0, 1.43,
            "Inclusive", 30.0, "Cash", null, null, "R-1", "P-1", "", "Anna Cashier-Supervisor Night", emptyList(), false)
        val lines = Printer.preview(r, "Marina Walk Car Park North Tower Level Two", "AED").lines()
        // The title wraps at word boundaries and each line is centred. Marina Walk Car Park is 20
        // characters, so (32 − 20) / 2 = 6 spaces go before it. The second line is 21 characters,
        // and (32 − 21) / 2 rounded down gives 5.
        assertEquals("      Marina Walk Car Park", lines[0])
        assertEquals("     North Tower Level Two", lines[1])
        // Label and value pairs are padded to the full width: 2 + 30 and 15 + 17 both make 32.
        assertTrue(lines.contains("In" + "01/05/2024 08:00:00".padStart(30)))
        assertTrue(lines.contains("VAT (inclusive)" + "AED 1.43".padStart(17)))
        // too long for one line: the label, then the value on its own line, right-aligned
        assertEquals("Anna Cashier-Supervisor Night".padStart(32), lines[lines.indexOf("Served by") + 1])
        assertTrue(lines.all { it.length <= 32 })
        // a logo that does not match its own size never reaches the paper
        assertNull(Printer.logoBytes("raster:2:2:AAAA"))
    }
}
