package org.lorvitix.parksute.pda

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Renewing a subscription and the list of parked cars, from the main screen. */
@RunWith(RobolectricTestRunner::class)
class RenewParkedTest {
    private lateinit var pos: Stubs.Pos

    @Before fun start() { pos = Stubs.startPos() }
    @After fun stop() { pos.stop() }

    private fun Activity.views() = window.decorView.all()
    private fun Activity.shown() = views().filterIsInstance<TextView>()
        .filter { it.visibility == View.VISIBLE && it !is EditText }.joinToString("\n") { it.text }
    private fun Activity.box(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }
    private fun Activity.press(label: String) = views().filterIsInstance<Button>().first { it.text == label }.performClick()

    /** Clicks [id] on the main screen and starts the activity it asked for. */
    private fun <T : Activity> open(main: MainActivity, id: Int, type: Class<T>): T {
        main.findViewById<View>(id)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test fun renewalForTwoPeriodsShowsItsReceiptAndAnUnknownPlateIsRefused() {
        val c = Stubs.signedIn(pos)
        val main = c.get()
        Stubs.waitFor { main.findViewById<View>(R.id.btnRenew)!!.visibility == View.VISIBLE }
        // The scan box holds a plate before Renew is pressed, and the renew screen looks that
        // plate up when it opens.
        main.findViewById<EditText>(R.id.edScan)!!.setText("NOPE99")
        val renew = open(main, R.id.btnRenew, RenewActivity::class.java)
        Stubs.waitFor { renew.shown().contains("No subscription under \"NOPE99\".") }
        // An unknown plate leaves the screen open for another try.
        assertFalse(renew.isFinishing)

        renew.box("Plate").setText("SUB100")
        renew.press("Find")
        Stubs.waitFor { renew.shown().contains("Sara Khan") }
        renew.box("Periods to pay").setText("0")
        renew.press("Renew")
        // Zero periods is refused on the spot: the prompt is checked without waiting.
        assertTrue(renew.shown().contains("Enter how many periods to pay"))
        renew.box("Periods to pay").setText("2")
        renew.press("Renew")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)  // Cash
        Stubs.waitFor { renew.isFinishing }

        // Pausing and resuming the main screen is what makes it pick up the renewal just finished.
        c.pause().resume()
        // Two periods came to AED 600.00, and the receipt lists Monthly x 2.
        Stubs.waitFor { main.findViewById<TextView>(R.id.txtPaidHeadline)!!.text == "Renewed AED 600.00" }
        assertTrue(main.findViewById<TextView>(R.id.txtReceipt)!!.text.contains("Monthly x 2"))
    }

    @Test fun parkedListShowsTheCarsAdmittedBeforeItWithTheirCount() {
        val main = Stubs.signedIn(pos).get()
        // The car is admitted through another client before the list opens, so it must appear
        // among the eight parked now.
        pos.api("bob", "bob123").admit("NEW123", false, laneId = 0)
        val parked = open(main, R.id.btnParked, ParkedActivity::class.java)
        Stubs.waitFor { parked.shown().contains("8 parked now") }
        val text = parked.shown()
        assertTrue(text, text.contains("NEW123  \u00b7  Walk-in  \u00b7  in "))
        assertTrue(text, text.contains("OWE888  \u00b7  Walk-in"))
        assertTrue(text, text.contains("Owed so far AED 55.00"))
    }
}
