/*
 * Covers MainActivity beyond the car jobs: pairing by a typed or scanned code, signing in and out,
 * starting and ending a shift, driving the barriers including the full car park warning, and
 * showing a crash report on the next launch. Each test gets a fresh server and stops it
 * afterwards. Activities are built directly or through Stubs.signedIn. The Activity helpers read
 * and drive views by id, and said() waits until the message line is visible and contains the given
 * text.
 */
package org.lorvitix.parksute.pda

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Setup, sign in/out, shift, barriers and the crash report, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CounterTest {
    private lateinit var pos: Stubs.Pos

    @Before fun start() { pos = Stubs.startPos() }
    @After fun stop() = pos.stop()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id)!!.setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun Activity.shows(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun Activity.said(s: String) = Stubs.waitFor { shows(R.id.txtMessage) && s in text(R.id.txtMessage) }

    /** The open dialog: fills its first box with [value] and presses OK. */
    private fun answer(value: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Only the first EditText is filled. An empty string submits an empty box.
        d.window!!.decorView.all().filterIsInstance<EditText>().first().setText(value)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun setupPane() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { assertTrue(it.shows(R.id.paneSetup)) }

    @Test fun setupWithTypedCode() {
        val a = setupPane()
        a.click(R.id.btnSetupSave)
        // Saving with both fields empty is refused before any server call.
        a.said("Enter both the address and the pairing code.")
        a.type(R.id.edServer, pos.url.removePrefix("http://"))
        a.type(R.id.edToken, "9:wrongtoken123")
        a.click(R.id.btnSetupSave)
        // The server rejects this pairing code, and the setup pane stays.
        a.said("not paired")
        assertTrue(a.shows(R.id.paneSetup))
        a.type(R.id.edToken, pos.pairing)
        a.click(R.id.btnSetupSave)
        Stubs.waitFor { a.shows(R.id.paneLogin) }
        val p = Prefs(a)
        assertEquals(pos.url, p.serverUrl)
        // A successful pairing stores the server URL, the device token and id, and the car park
        // name.
        assertEquals(pos.token to pos.deviceId, p.deviceToken to p.deviceId)
        assertEquals("Marina Walk Car Park", p.carPark)
    }

    @Test fun setupWithScannedQr() {
        val a = setupPane()
        fun scan(text: String) {
            a.click(R.id.btnScanPairing)
            val sent = shadowOf(a).nextStartedActivityForResult.intent
            // The scan result arrives in the "SCAN_RESULT" extra, as a barcode scanner returns it.
            shadowOf(a).receiveResult(sent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
            Stubs.waitFor { true }
        }
        scan("https://example.com/not-a-code")
        a.said("That is not a Parksute pairing code.")
        scan(pos.pairing)
        // A valid scan fills the code box with the code minus its prefix. An invalid one only
        // shows a message.
        assertEquals(pos.pairing.removePrefix("parksute-pair:"), a.text(R.id.edToken))
        a.type(R.id.edServer, pos.url)
        a.click(R.id.btnSetupSave)
        Stubs.waitFor { a.shows(R.id.paneLogin) }
        assertEquals(pos.deviceId, Prefs(a).deviceId)
    }

    @Test fun signInWrongPasswordThenSignOut() {
        // Pairing before launch makes the activity open on the login pane.
        pos.pair()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(a.shows(R.id.paneLogin))
        a.type(R.id.edUser, "anna"); a.type(R.id.edPass, "nope")
        a.click(R.id.btnLogin)
        a.said("Wrong username or password.")
        a.type(R.id.edPass, "anna123")
        a.click(R.id.btnLogin)
        Stubs.waitFor { a.shows(R.id.paneWork) }
        assertEquals("Anna Cashier", a.text(R.id.txtSubHeader))
        // After sign-in, the shift card and the gate card appear, and Prefs gains a logo text
        // starting with the prefix checked here.
        Stubs.waitFor { a.shows(R.id.cardShift) && a.shows(R.id.cardGates) && Prefs(a).logo.startsWith("raster:8:32:") }
        a.click(R.id.btnSignOut)
        assertTrue(a.shows(R.id.paneLogin))
        // Signing out clears the password box.
        assertEquals("", a.text(R.id.edPass))
    }

    @Test fun shiftStartAndEnd() {
        val a = Stubs.signedIn(pos, "bob", "bob123").get()
        val btn = a.findViewById<Button>(R.id.btnShift)!!
        Stubs.waitFor { a.shows(R.id.cardShift) && btn.text == "Start shift" }
        // A negative float is refused and 50 starts shift S-0008. To end it, a blank count is
        // refused, a count of 12 is answered with a request for a reason, and 0 closes the shift.
        btn.performClick(); answer("-5")
        a.said("Enter the opening float, or 0.")
        btn.performClick(); answer("50")
        a.said("Shift started.")
        Stubs.waitFor { btn.text == "End shift" && a.text(R.id.txtShift).startsWith("Shift S-0008") }
        btn.performClick(); answer("")
        a.said("Count the cash you collected and enter it.")
        btn.performClick(); answer("12")
        a.said("Give a reason.")
        btn.performClick(); answer("0")
        a.said("Shift ended (AED): shift S-0008 closed")
        Stubs.waitFor { btn.text == "Start shift" }
    }

    @Test fun barriersAndFullCarPark() {
        val a = Stubs.signedIn(pos).get()
        // The gate card first controls the main entry lane; the switch button moves it to the side
        // entry.
        Stubs.waitFor { a.shows(R.id.cardGates) && a.text(R.id.txtGateLane) == "Entry barrier \u00b7 Main entry" }
        a.click(R.id.btnGateOpen); a.said("Entry barrier \u00b7 Main entry: open sent.")
        a.click(R.id.btnGateClose); a.said("Main entry: close sent.")
        a.click(R.id.btnGateSwitch)
        a.said("Now controlling the Entry barrier \u00b7 Side entry.")
        a.click(R.id.btnGateStop); a.said("Side entry: stop sent.")
        val api = pos.api("sam", "sam123")
        // Of the four barriers the server reports, only the second is held, after the stop sent to
        // the side entry.
        assertEquals(listOf(false, true, false, false), api.barrier().map { it.held })
        // Two more admissions bring the car park to 9 cars in 9 spaces, so the next open asks for
        // confirmation.
        api.admit("FULL01", false, laneId = 0); api.admit("FULL02", false, laneId = 0)
        a.click(R.id.btnGateOpen)
        val full = Stubs.dialog("The car park is full: 9 cars parked, 9 spaces") as AlertDialog
        full.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        a.said("Side entry: open sent.")
        // Confirming the full-car-park warning still sends the open, which clears that barrier's
        // hold.
        assertEquals(false, api.barrier()[1].held)
    }

    @Test fun crashShownOnNextLaunch() {
        // After install, the thread's uncaught exception is recorded. The next launch shows it in
        // a dialog, and a second launch shows no new dialog.
        Crash.install(RuntimeEnvironment.getApplication())
        Thread { throw IllegalStateException("boom on purpose") }.apply { start(); join() }
        setupPane()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.says("boom on purpose"))
        setupPane()
        assertSame(d, ShadowDialog.getLatestDialog())
    }
}
