/*
 * Drives the work pane of a signed-in MainActivity against a point-of-sale server that is started
 * for each test and stopped after it. The tests cover lookups, near matches, admission, payments,
 * validation, release and lost tickets. Each test types or scans a plate, waits for the vehicle
 * card or a message, then answers the dialogs that appear. Counters on the server and a second API
 * client let tests change state outside the activity and count how many lookups it made.
 */
package org.lorvitix.parksute.pda

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The car jobs of the work pane from MainActivity against stubs/pos_server.py. */
@RunWith(RobolectricTestRunner::class)
class CarJobsTest {

    private lateinit var pos: Stubs.Pos
    private lateinit var a: MainActivity
    /**
     * JUnit makes a new instance for each test, so this set lives for one test and is passed with
     * every dialog() call in it.
     */
    private val seen = mutableSetOf<Dialog>()

    @Before fun signIn() {
        pos = Stubs.startPos()
        a = Stubs.signedIn(pos).get()
        // Receipts and tickets go to the booth, which is why the expected messages below say
        // "printing at the booth".
        a.prefs.printTo = "booth"
    }

    @After fun stop() = pos.stop()

    private fun text(id: Int) = a.findViewById<TextView>(id)!!.text.toString()
    private fun shows(id: Int) = a.findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun click(id: Int) = a.findViewById<View>(id)!!.performClick()
    private fun msg() = text(R.id.txtMessage)
    /**
     * Matches by prefix, so messages with trailing detail still satisfy the wait.
     */
    private fun waitMsg(start: String) = Stubs.waitFor { msg().startsWith(start) }

    /**
     * The text goes in exactly as given. The first test checks how the activity handles a blank or
     * spaced query.
     */
    private fun type(q: String) { a.findViewById<EditText>(R.id.edScan)!!.setText(q); click(R.id.btnLookup) }

    /** Waits for the vehicle card of [plate]. */
    private fun car(plate: String) = Stubs.waitFor { shows(R.id.cardVehicle) && text(R.id.txtPlate) == plate }

    /** The next dialog that shows. */
    private fun dialog() = Stubs.nextDialog(seen)

    private fun Dialog.said() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * A dialog that is not the AndroidX AlertDialog is cast to the platform AlertDialog, so any
     * other Dialog type throws ClassCastException here.
     */
    private fun Dialog.press(which: Int) =
        (if (this is AlertDialog) getButton(which) else (this as android.app.AlertDialog).getButton(which)).performClick()
    private fun Dialog.pick(label: String) {
        val list: ListView = if (this is AlertDialog) listView else (this as android.app.AlertDialog).listView
        // Rows match by the prefix of their toString, so extra detail after the label is allowed.
        // first throws NoSuchElementException when no row matches.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(label) }
        list.performItemClick(null, i, 0)
    }
    /**
     * Tests call single() on this or destructure it, so the number of boxes must match the
     * dialog's layout.
     */
    private fun Dialog.edits() = window!!.decorView.all().filterIsInstance<EditText>()

    @Test fun lookupTypedScannedAndFromTicketQr() {
        // A blank query gets the prompt message instead of a lookup. "abc 123" then comes back as
        // the card for ABC123, upper-cased and without the space.
        type(" ")
        assertEquals("Scan a ticket or type a plate.", msg())
        type("abc 123")
        car("ABC123")
        assertEquals("AED 30.00", text(R.id.txtTotal))
        click(R.id.btnCancel)

        // the handheld's own scanner broadcasts the code
        a.sendBroadcast(Intent("nlscan.action.SCANNER_RESULT").putExtra("barcode", "DXB456"))
        car("DXB456")
        click(R.id.btnCancel)

        // a keyboard-wedge scanner types fast and ends with Enter; the stray "x" shows the field's Enter did not search
        a.findViewById<EditText>(R.id.edScan)!!.setText("x")
        // Each key advances t by 10 ms and uses it as both down and event time, so the activity
        // sees the fast burst a wedge scanner produces.
        var t = 1000L
        fun key(code: Int) { a.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0)); t += 10 }
        "grc111".forEach { c -> key(if (c.isDigit()) KeyEvent.KEYCODE_0 + (c - '0') else KeyEvent.KEYCODE_A + (c - 'a')) }
        // The mapping above turns 'g' into KEYCODE_A + 6 and '1' into KEYCODE_0 + 1, so only
        // lowercase letters and digits are typed correctly. Enter ends the burst.
        key(KeyEvent.KEYCODE_ENTER)
        car("GRC111")
        assertTrue(text(R.id.txtVehicleNote).startsWith("Within the free grace period"))
        click(R.id.btnCancel)

        // one Enter press on the plate box, as the system delivers it (down, then up), looks up once;
        // so does the keyboard's Search action
        val lookups = pos.calls("vehicle")
        val ed = a.findViewById<EditText>(R.id.edScan)!!
        // Focuses the box, then sends one press as a down event followed by an up event through
        // the activity.
        fun enter(q: String) {
            ed.setText(q); ed.requestFocus()
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_ENTER)) }
        }
        enter("GRC111")
        car("GRC111")
        click(R.id.btnCancel)
        enter("XQJ808")
        // The server has no car under XQJ808, so this lookup ends in a dialog instead of the card.
        assertTrue(dialog().says("No vehicle is parked under \"XQJ808\""))
        ed.setText("DSC500"); ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        car("DSC500")
        assertEquals(lookups + 3, pos.calls("vehicle"))
        // The not-found dialog appeared once, so the key-up after Enter did not repeat the lookup.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.says("XQJ808") })
        click(R.id.btnCancel)

        // the camera reads a ticket QR: the ticket number is looked up
        click(R.id.btnScanCamera)
        // The camera button starts an activity for result. The test answers it directly with a
        // ticket QR payload in the zxing result extra.
        val scan = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, """{"orderId":"T1004","carNo":"OWE888"}"""))
        car("OWE888")
        assertEquals("AED 55.00", text(R.id.txtTotal))
        // The total of AED 55.00 includes AED 35.00 from earlier unpaid visits, leaving AED 20.00
        // for this visit.
        assertTrue(text(R.id.txtVat).contains("earlier unpaid visits AED 35.00"))
    }

    @Test fun nearMatchesPickOneOrNone() {
        // A8C123 is close to ABC123, so a list of near matches appears. Picking a row opens its
        // card; "None of these" leads to the admit offer for an unknown plate.
        type("A8C123")
        dialog().pick("ABC123")
        car("ABC123")
        click(R.id.btnCancel)
        type("A8C123")
        dialog().pick("None of these")
        assertTrue(dialog().said().contains("Admit it and print a ticket?"))
    }

    @Test fun admitAtPickedEntryThenAlreadyParked() {
        Stubs.waitFor { shows(R.id.cardGates) }
        type("QQQ777")
        // The first admit offer is left open while the same plate is looked up and admitted a
        // second time.
        val late = dialog()
        type("QQQ777")
        dialog().press(BUTTON_POSITIVE)
        // The entry lane is picked from a list before the ticket is issued.
        dialog().pick("Side entry")
        waitMsg("Ticket T1007 is printing at the booth.")
        // the first offer, taken now, finds the car parked and offers a copy of its ticket
        late.press(BUTTON_POSITIVE)
        val parked = dialog()
        assertTrue(parked.said().contains("Ticket T1007. If the driver has no ticket"))
        parked.press(BUTTON_POSITIVE)
        waitMsg("A copy of ticket T1007 is printing at the booth (marked DUPLICATE COPY).")
        // a member gets no ticket: a ticket for the handheld would replace this line at once;
        // the picked lane reaches the main computer, which names its held barrier
        a.prefs.printTo = "handheld"
        // A separate API client sends stop to entry lane 2, so the admit message below reports
        // that barrier as held.
        pos.api("sam", "sam123").gate("entry", "stop", laneId = 2)
        type("SUB100")
        dialog().press(BUTTON_POSITIVE)
        waitMsg("Admitted Sara Khan (Monthly subscription to ")
        assertTrue(msg().endsWith(") — no ticket needed. Gate: the Side entry barrier is held"))
        assertTrue(shows(R.id.txtMessage))
    }

    @Test fun cashAndCardPaymentsShowReceiptsAndReprints() {
        type("ABC123")
        car("ABC123")
        // A ticket copy can be printed before payment; the later receipt reprint is marked as a
        // copy the same way.
        click(R.id.btnReprintTicket)
        waitMsg("A copy of ticket T1001 is printing at the booth")
        click(R.id.btnPayCash)
        dialog().press(BUTTON_POSITIVE)
        waitMsg("Paid. The receipt is printing at the booth.")
        assertTrue(shows(R.id.cardReceipt))
        assertEquals("Paid AED 30.00", text(R.id.txtPaidHeadline))
        click(R.id.btnPrintAgain)
        waitMsg("A copy of the receipt is printing at the booth (marked DUPLICATE COPY).")

        type("DXB456")
        car("DXB456")
        click(R.id.btnPayCard)
        // A card payment first asks which kind. "Card" leads to a confirmation whose single box
        // takes the authorisation code.
        dialog().pick("Card")
        val confirm = dialog()
        confirm.edits().single().setText("AUTH-42")
        confirm.press(BUTTON_POSITIVE)
        waitMsg("Paid. The receipt is printing at the booth.")
        assertEquals("Paid AED 10.00", text(R.id.txtPaidHeadline))
        assertTrue(text(R.id.txtReceipt).contains("Card"))
    }

    @Test fun aPriceThatMovedReloadsTheCar() {
        type("OWE888")
        car("OWE888")
        assertEquals("AED 55.00", text(R.id.txtTotal))
        // meanwhile another handheld validates it: only the earlier visits are owed now
        pos.api("bob", "bob123").run { validate(vehicle("OWE888").sessionId, "Hotel guest", false) }
        // The cash confirmation still reflects the AED 55.00 shown. After the change made by the
        // other handheld, the activity reports the new price and reloads the card instead of
        // showing a receipt.
        click(R.id.btnPayCash)
        dialog().press(BUTTON_POSITIVE)
        // Both conditions are needed: the total alone could update before the pay buttons come
        // back.
        Stubs.waitFor { text(R.id.txtTotal) == "AED 35.00" && shows(R.id.btnPayCash) }
        assertEquals("The price is now AED 35.00. Check it and take the payment again.", msg())
        assertTrue(text(R.id.txtVehicleNote).startsWith("Validated by Bob Cashier"))
        assertFalse(shows(R.id.cardReceipt))
    }

    @Test fun validateThenRemoveTheValidation() {
        type("OWE888")
        car("OWE888")
        click(R.id.btnValidate)
        // Confirming with no reason is refused with a prompt for one.
        dialog().press(BUTTON_POSITIVE)
        waitMsg("Give a reason")
        click(R.id.btnValidate)
        dialog().apply { edits().single().setText("Hotel guest"); press(BUTTON_POSITIVE) }
        waitMsg("OWE888 validated by Anna Cashier (Hotel guest).")
        assertTrue(text(R.id.txtVehicleNote).startsWith("Validated by Anna Cashier"))
        // Validation removes this visit's AED 20.00, leaving the earlier AED 35.00.
        assertEquals("AED 35.00", text(R.id.txtTotal))
        assertEquals("Remove validation", text(R.id.btnValidate))

        // Once the car is validated, the same button removes the validation and still asks for a
        // reason.
        click(R.id.btnValidate)
        dialog().apply { edits().single().setText("Wrong car"); press(BUTTON_POSITIVE) }
        waitMsg("Validation removed from OWE888.")
        assertEquals("AED 55.00", text(R.id.txtTotal))
        click(R.id.btnValidate)
        // Reopening the dialog prefills the reason given for the validation, not the removal
        // reason "Wrong car".
        assertEquals("Hotel guest", dialog().edits().single().text.toString())
    }

    @Test fun letOutFree() {
        type("GRC111")
        car("GRC111")
        click(R.id.btnRelease)
        dialog().press(BUTTON_POSITIVE)
        // Releasing a car within grace closes its card.
        waitMsg("Let out GRC111 — within the grace period.")
        assertFalse(shows(R.id.cardVehicle))
    }

    @Test fun lostTicketWithDiscount() {
        // ABC123 owes a fee of AED 50.00 plus parking of AED 30.00, so a discount is capped at
        // 80.00. 99 is refused, and 15 leaves a charge of 80 − 15 = 65.
        type("ABC123")
        car("ABC123")
        click(R.id.btnLost)
        dialog().pick("Cash")
        dialog().apply {
            assertTrue(said().startsWith("Lost ticket fee AED 50.00 + parking AED 30.00"))
            // The neutral button opens the discount dialog instead of charging the full amount.
            press(BUTTON_NEUTRAL)
        }
        val ask = dialog()
        // Destructuring needs at least two boxes: the amount first, then the reason.
        val (amount, reason) = ask.edits()
        amount.setText("99")
        ask.press(BUTTON_POSITIVE)
        assertEquals("At most 80.00", amount.error.toString())
        amount.setText("15")
        reason.setText("Regular")
        ask.press(BUTTON_POSITIVE)
        dialog().apply {
            assertTrue(said().contains("Discount AED 15.00 (Regular) taken off."))
            assertTrue(said().contains("Charge AED 65.00"))
            press(BUTTON_POSITIVE)
        }
        waitMsg("Paid. The receipt is printing at the booth.")
        assertEquals("Paid AED 65.00", text(R.id.txtPaidHeadline))
    }
}
