/*
 * Checks the settlement dialog that opens from a car's pay buttons in MainActivity: a cash
 * discount, a part payment by card, validating from the More list, and refusing a discount larger
 * than the total. Each test signs in against a fresh server and reaches the "To pay" dialog
 * through confirm(). It then fills boxes found by hint prefix with box() and reads the outcome
 * from the next dialog, found by a line of its title.
 */
package org.lorvitix.parksute.pda

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Settling a car that allows a discount or a part payment (CarSettle, from MainActivity). */
@RunWith(RobolectricTestRunner::class)
class CarSettleTest {
    private lateinit var pos: Stubs.Pos
    private lateinit var main: MainActivity

    @Before fun start() {
        pos = Stubs.startPos()
        main = Stubs.signedIn(pos).get()
        main.prefs.printTo = "booth"
    }

    @After fun stop() = pos.stop()

    /**
     * first throws when no box has a hint starting with [hint]. A box without a hint never
     * matches.
     */
    private fun Dialog.box(hint: String) =
        window!!.decorView.all().filterIsInstance<EditText>().first { it.hint?.startsWith(hint) == true }

    /** Waits for an open dialog with a line holding [title]. */
    private fun dialog(title: String) = Stubs.dialog(title, 15000) as AlertDialog

    /** Looks the car up and opens the settlement's confirmation with the cash or card button. */
    private fun confirm(plate: String, card: Boolean): AlertDialog {
        // The lookup is complete once txtPlate shows exactly the plate, so the plate must be given
        // upper-case and without spaces.
        main.findViewById<EditText>(R.id.edScan)!!.setText(plate)
        main.findViewById<View>(R.id.btnLookup)!!.performClick()
        Stubs.waitFor { main.findViewById<TextView>(R.id.txtPlate)!!.text.toString() == plate }
        main.findViewById<View>(if (card) R.id.btnPayCard else R.id.btnPayCash)!!.performClick()
        // The first row of the card-kind list is taken.
        if (card) dialog("Which card payment?").listView.performItemClick(null, 0, 0)
        return dialog("To pay")
    }

    private fun receipt(title: String) =
        dialog(title).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test fun cashWithDiscountShowsItsReceipt() {
        val d = confirm("DSC500", card = false)
        d.box("Discount").setText("5")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // DSC500 totals AED 40.00, so a discount of 5 gives the receipt title "Paid AED 35.00".
        assertTrue(receipt("Paid AED 35.00").contains("Discount"))
    }

    @Test fun cardPaidInPartLeavesTheRestOwed() {
        val d = confirm("PRT600", card = true)
        // single() requires exactly one checkbox in the dialog. It is ticked before the amounts
        // are typed.
        d.window!!.decorView.all().filterIsInstance<CheckBox>().single().isChecked = true
        d.box("Paid now").setText("20")
        d.box("Card slip").setText("SLIP-9")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // AED 20.00 paid now and AED 30.00 still owed means PRT600 totals AED 50.00. The regex
        // allows one or more spaces between the label and the amount.
        assertTrue(Regex("Still owed +AED 30.00") in receipt("Paid AED 20.00"))
    }

    @Test fun validatedFromMoreReloadsTheCarAndItsChoices() {
        // The neutral button opens a list titled with the plate and its current total.
        confirm("DSC500", card = false).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val more = dialog("DSC500 — AED 40.00").listView
        // Rows are matched by exact text; first throws if "Validate (free)" is absent.
        more.performItemClick(null, (0 until more.count).first { more.adapter.getItem(it) == "Validate (free)" }, 0)
        dialog("Validate DSC500 free?").apply {
            box("Reason").setText("Staff")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // reloaded: nothing owed now, so the choices are the validated car's
        val again = dialog("DSC500 — AED 0.00").listView
        // After validation nothing is owed, and the list holds exactly these three choices in this
        // order.
        assertEquals(listOf("Remove validation", "Let out (free)", "Lost ticket"),
            (0 until again.count).map { again.adapter.getItem(it) })
        assertEquals("DSC500 validated by Anna Cashier (Staff).", ShadowToast.getTextOfLatestToast())
    }

    @Test fun discountAboveTheTotalKeepsTheDialogOpen() {
        val d = confirm("DSC500", card = false)
        d.box("Discount").setText("50")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(d.isShowing)
        // 50 exceeds the AED 40.00 total, so the dialog stays open and the box shows the limit as
        // its error.
        assertEquals("At most 40.00", d.box("Discount").error?.toString())
    }
}
