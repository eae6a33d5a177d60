/*
 * Exercises CloudActivity, reached from MainActivity's setup pane, against a Python cloud server
 * script run as a separate process on a free port. The process is started before each test and
 * destroyed after it. With the main looper paused, until() alternates real sleeps, which let
 * replies arrive on background threads, with looper idling that moves its clock forward, so
 * replies and timed polls are delivered. Tests sign in, pick a site, then look up plates and
 * bookings, validate, open gates, renew tokens and sign out, reading results from the activity's
 * views. One test places an HttpServer proxy in front of the script to deliver one status reply
 * late.
 */
package org.lorvitix.parksute.pda

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Cloud mode against stubs/cloud_server.py, started fresh for each test. */
@RunWith(RobolectricTestRunner::class)
class CloudActivityTest {

    private lateinit var cloud: Process
    private var port = 0
    private lateinit var a: CloudActivity

    @Before fun startCloud() {
        // Binding port 0 and closing the socket yields a free port number to hand to the script.
        port = ServerSocket(0).use { it.localPort }
        cloud = ProcessBuilder("python3", File("stubs/cloud_server.py").absolutePath, "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Polls every 50 ms for up to 10 s. A refused connection means the script is not listening
        // yet.
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "cloud stand-in did not start" }
            Thread.sleep(50)
        }
    }

    /**
     * waitFor lets the process exit before the next test launches its own.
     */
    @After fun stopCloud() { cloud.destroy(); cloud.waitFor() }

    private fun <T : View> v(id: Int): T = a.findViewById<T>(id)!!
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shows(id: Int) = v<View>(id).visibility == View.VISIBLE

    /** Idles the paused main looper, moving its clock on, until [cond] holds (background calls and polls). */
    private fun until(cond: () -> Boolean) {
        // Each pass sleeps 20 ms of real time and advances the looper 250 ms, so up to about 750
        // passes cover far more virtual time than wall time. The failure message includes
        // txtMessage.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; message: ${text(R.id.txtMessage)}" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
    }

    /** Reaches cloud mode the way the app does: the setup pane's cloud button. */
    private fun openFromSetup() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnCloudFromSetup)!!.performClick()
        // The setup pane's button must start CloudActivity; the same intent then builds the
        // activity under test.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CloudActivity::class.java.name, started.component!!.className)
        a = Robolectric.buildActivity(CloudActivity::class.java, started).setup().get()
        v<EditText>(R.id.edCloudUrl).setText("http://127.0.0.1:$port")
    }

    /**
     * Every sign-in uses the same password. The code box is left empty unless the test passes a
     * code.
     */
    private fun signIn(email: String, code: String = "") {
        v<EditText>(R.id.edEmail).setText(email)
        v<EditText>(R.id.edPassword).setText("park2024")
        v<EditText>(R.id.edCode).setText(code)
        v<Button>(R.id.btnSignIn).performClick()
        // The call has answered once the busy indicator is hidden.
        until { !shows(R.id.busy) }
    }

    private fun openSite(email: String, index: Int) {
        openFromSetup()
        signIn(email)
        pick(index)
    }

    /** Opens the [index]th car park of the site list. */
    private fun pick(index: Int) {
        // The accounts used with pick have two sites, so this waits until both rows exist before
        // tapping one.
        until { v<LinearLayout>(R.id.listSites).childCount == 2 }
        v<LinearLayout>(R.id.listSites).getChildAt(index).performClick()
        until { !shows(R.id.busy) && shows(R.id.paneWork) }
        // Extra looper time lets the opened site's first status reply land before assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun lookup(q: String) {
        // Hiding txtRecords first stops the previous lookup's result from satisfying the wait
        // below.
        v<TextView>(R.id.txtRecords).visibility = View.GONE
        v<EditText>(R.id.edScan).setText(q)
        v<Button>(R.id.btnLookup).performClick()
        until { shows(R.id.txtRecords) || shows(R.id.txtMessage) }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test fun signInAsksForTheCodeThenOpensTheOnlySite() {
        openFromSetup()
        signIn("code@example.com")
        assertEquals("Type the code from your authenticator app.", text(R.id.txtMessage))
        assertTrue(shows(R.id.edCode) && shows(R.id.paneSignIn))
        // A wrong code keeps the sign-in pane with a retry message. The right code opens the
        // account's only site without showing the site list.
        signIn("code@example.com", "000000")
        assertEquals("That code is not right. Type the current one.", text(R.id.txtMessage))
        signIn("code@example.com", "314159")
        until { shows(R.id.paneWork) && !shows(R.id.busy) }
        assertEquals("North Garage", text(R.id.txtHeader))
        assertTrue(text(R.id.txtSubHeader).contains("Sam Code"))
    }

    @Test fun twoSitesOpenOneThenTheOtherWithItsGatesBlocked() {
        openSite("ops@example.com", 0)
        assertEquals("North Garage", text(R.id.txtHeader))
        assertTrue(text(R.id.txtSiteState).startsWith("Car park checked in"))
        assertEquals(2, v<LinearLayout>(R.id.listGates).childCount)
        assertTrue(!shows(R.id.txtGateBlock) && v<Button>(R.id.btnValidate).isEnabled)

        v<Button>(R.id.btnChangeSite).performClick()
        // The second site has remote gate control off, so no gate buttons are built and the block
        // notice shows.
        pick(1)
        assertEquals("Harbour Lot", text(R.id.txtHeader))
        assertEquals("This car park has not switched remote gate control on.", text(R.id.txtGateBlock))
        assertTrue(shows(R.id.txtGateBlock))
        assertEquals(0, v<LinearLayout>(R.id.listGates).childCount)
    }

    @Test fun aStatusReplyForTheSiteLeftBehindArrivesLateAndIsIgnored() {
        // A slow network: this front passes calls on to the stand-in and can hold back one status reply.
        val holdNext = AtomicBoolean(false); val release = CountDownLatch(1); val late = CountDownLatch(1)
        val front = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { executor = Executors.newCachedThreadPool() }
        front.createContext("/") { x ->
            val body = x.requestBody.readBytes()
            // Only the first request after holdNext is set whose body contains "status" is held.
            // compareAndSet clears the flag, so later requests pass straight through.
            val hold = "\"status\"" in String(body) && holdNext.compareAndSet(true, false)
            val c = URL("http://127.0.0.1:$port${x.requestURI}").openConnection() as HttpURLConnection
            c.requestMethod = x.requestMethod
            x.requestHeaders["Authorization"]?.let { c.setRequestProperty("Authorization", it[0]) }
            if (body.isNotEmpty()) { c.doOutput = true; c.outputStream.use { it.write(body) } }
            // Replies of 400 and up are read from errorStream, so their code and body reach the
            // activity unchanged.
            val reply = (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes()
            // The held reply is fetched from the server at once but sent only after release, by
            // which time the activity has switched sites.
            if (hold) release.await()
            x.sendResponseHeaders(c.responseCode, reply.size.toLong())
            x.responseBody.use { it.write(reply) }
            if (hold) late.countDown()
        }
        front.start()
        openFromSetup()
        v<EditText>(R.id.edCloudUrl).setText("http://127.0.0.1:${front.address.port}")
        signIn("ops@example.com")
        until { v<LinearLayout>(R.id.listSites).childCount == 2 }
        holdNext.set(true)
        v<LinearLayout>(R.id.listSites).getChildAt(0).performClick()   // North Garage, its status held
        v<Button>(R.id.btnChangeSite).performClick()
        // The user leaves North Garage before its status reply arrives and opens Harbour Lot.
        pick(1)
        release.countDown()
        // After the late reply is written, a real sleep lets it arrive and looper idling lets the
        // activity process it.
        late.await(); Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        front.stop(0)
        assertEquals("Harbour Lot", text(R.id.txtHeader))
        // The screen still belongs to Harbour Lot, so the reply for the site left behind changed
        // nothing.
        assertTrue(shows(R.id.txtGateBlock) && v<LinearLayout>(R.id.listGates).childCount == 0)
    }

    @Test fun lookupShowsRecordsAndBookings() {
        openSite("ops@example.com", 0)
        lookup("abc 123")
        val plate = text(R.id.txtRecords)
        assertTrue(plate, plate.contains("ABC123   INSIDE\nTicket 100231") && plate.contains("Left \u00B7 paid"))
        lookup("BK7Q2M")
        val booking = text(R.id.txtRecords)
        assertTrue(booking, booking.startsWith("LOTWISE GO BOOKING BK7Q2M   Checked in\nKLM456\n"))
        assertTrue(booking, booking.contains("KLM456   INSIDE\nTicket 100232"))
        lookup("BK0000")
        // An unknown booking gets a not-found line naming the open site.
        assertEquals("No booking BK0000 at North Garage.", text(R.id.txtRecords))
    }

    @Test fun validateAndRemoveAreFollowedToDone() {
        openSite("ops@example.com", 0)
        v<EditText>(R.id.edReason).setText("Cinema")
        v<EditText>(R.id.edScan).setText("ABC123")
        v<Button>(R.id.btnValidate).performClick()
        confirm()
        // The wait ends on the final result, not on the in-progress text.
        until { text(R.id.txtRequest).startsWith("Validated") }
        assertEquals("Validated ABC123: Cinema.\nTicket 100231", text(R.id.txtRequest))
        v<Button>(R.id.btnRemoveValidation).performClick()
        confirm()
        until { text(R.id.txtRequest).startsWith("Validation removed") }
        assertEquals("Validation removed from ABC123.\nTicket 100231", text(R.id.txtRequest))
        v<Button>(R.id.btnRemoveValidation).performClick()
        confirm()
        // A second removal finds nothing to remove and says so.
        until { text(R.id.txtRequest).startsWith("ABC123 has") }
        assertEquals("ABC123 has no validation to remove.", text(R.id.txtRequest))
    }

    @Test fun gateOpenIsFollowedToItsEnd() {
        openSite("ops@example.com", 0)
        val open = (v<LinearLayout>(R.id.listGates).getChildAt(0) as LinearLayout).getChildAt(0) as Button
        assertEquals("Open Entry 1", open.text.toString())
        open.performClick()
        confirm()
        // The gate request first reports an in-progress state, then its final result.
        until { text(R.id.txtRequest).contains("working on it") }
        until { text(R.id.txtRequest).startsWith("Entry 1 barrier") }
        assertEquals("Entry 1 barrier opened.", text(R.id.txtRequest))
    }

    @Test fun expiredAccessTokenIsRenewedWithoutSigningIn() {
        openSite("quick@example.com", 0)
        Thread.sleep(1_200)   // this account's access tokens live one second
        lookup("ABC123")
        // The expired token is renewed behind the lookup, so the user stays on the work pane.
        assertTrue(shows(R.id.paneWork) && !shows(R.id.paneSignIn))
        assertTrue(text(R.id.txtRecords).startsWith("ABC123   INSIDE"))
    }

    @Test fun signOutReturnsToSignInAndBack() {
        openSite("ops@example.com", 0)
        v<Button>(R.id.btnSignOut).performClick()
        assertTrue(shows(R.id.paneSignIn) && !shows(R.id.paneWork))
        assertEquals("Signed out.", text(R.id.txtMessage))
        v<Button>(R.id.btnBackToLan).performClick()
        // The back button finishes CloudActivity, which returns to the LAN activity.
        assertTrue(a.isFinishing)
    }
}
