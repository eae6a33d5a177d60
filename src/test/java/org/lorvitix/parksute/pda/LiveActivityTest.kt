package org.lorvitix.parksute.pda

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToneGenerator

/** The Live screen and the waiting-car alert, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    private lateinit var pos: Stubs.Pos
    private lateinit var main: ActivityController<MainActivity>

    @Before fun start() {
        pos = Stubs.startPos()
        main = Stubs.signedIn(pos)
    }

    @After fun stop() = pos.stop()

    private fun View.texts() = all().filterIsInstance<TextView>()

    /** Live button on the work pane; the main screen pauses under it. */
    private fun openLive(): LiveActivity {
        main.get().findViewById<View>(R.id.btnLive)!!.performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        // Pausing here mirrors Live covering the main screen. The matching main.resume() in a test
        // is what lets the main screen take up what Live left for it.
        main.pause()
        return Robolectric.buildActivity(LiveActivity::class.java, intent).setup().get()
    }

    @Test fun pickingTheCarAtTheExitRunsItsActionOnTheMainScreen() {
        val live = openLive()
        // The test waits for KLM321 to appear, which shows the lane rows have loaded, before it
        // filters them.
        Stubs.waitFor { live.scroller.texts().any { "KLM321" in it.text } }
        val lanes = live.scroller.texts().filter { it.text.startsWith("Exit \u00b7 ") }
        // Lane rows begin "Exit · <lane name>\n<plate>". Here the car at Main exit owes money and
        // the car at Side exit has no record.
        val exit = lanes.first { it.text.startsWith("Exit \u00b7 Main exit\nDXB456") }
        assertTrue(exit.text.contains("Due AED 10.00"))
        assertTrue(lanes.any { it.text.startsWith("Exit \u00b7 Side exit\nKLM321") && "No record" in it.text })

        exit.performClick()
        assertTrue(live.isFinishing)
        main.resume()
        // Owing at the exit: the car is loaded and its cash payment asked for.
        Stubs.dialog("Collect AED 10.00 in cash")
        assertEquals("DXB456", main.get().findViewById<TextView>(R.id.txtPlate)!!.text.toString())
        // The main screen took the pick when it resumed, so a second take finds nothing.
        assertEquals(null, LiveActivity.takePick())
    }

    @Test fun aPlateReadOpensWithItsPicture() {
        val live = openLive()
        Stubs.waitFor { live.scroller.texts().any { "DXB456  \u00b7  Main exit" in it.text } }
        live.scroller.texts().first { "DXB456  \u00b7  Main exit" in it.text }.performClick()
        val d = Stubs.dialog("At the exit at Main exit")
        // The picture counts only if some ImageView in the dialog holds a BitmapDrawable whose
        // bitmap is set.
        assertTrue(d.window!!.decorView.all().any { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap != null })
        assertTrue(d.window!!.decorView.texts().any { it.text.startsWith("Take cash AED 10.00") })
    }

    @Test fun signedOutOnTheLiveScreenForcesTheLogin() {
        // Signing anna out from another client ends every session of hers, as a restart would.
        pos.api("anna", "anna123").logout()
        val live = openLive()
        // Live closes itself once it finds the session has ended. The login pane appears only
        // after the main screen resumes.
        Stubs.waitFor { live.isFinishing }
        main.resume()
        val a = main.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.paneLogin)!!.visibility)
        assertTrue(a.findViewById<TextView>(R.id.txtMessage)!!.text.contains("Sign in again"))
        // The signed-out flag is cleared once the main screen has acted on it.
        assertFalse(LiveActivity.signedOut)
    }

    @Test fun waitingBarListsTheCarsBuzzesOnceAndOpensLive() {
        val a = main.get()
        WaitWatch.show(a, emptyList()) {}   // forget cars announced in earlier tests
        // Advancing the main looper's clock by 11 seconds lets timed work posted on it run before
        // the test looks for the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        var bar: TextView? = null
        Stubs.waitFor {
            // The bar is found by its tag under the activity's content view, and this is repeated
            // until its text names KLM321.
            bar = a.findViewById<ViewGroup>(android.R.id.content)!!.findViewWithTag("waitwatch-bar")
            bar?.text?.contains("KLM321") == true
        }
        val text = bar!!.text.toString()
        assertTrue(text.contains("DXB456 waiting at Main exit"))
        assertTrue(text.contains("KLM321 at Side exit: NO RECORD"))
        assertFalse(text.contains("NEW500"))
        // Exactly one tone is played for the first announcement of these cars.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        bar!!.performClick()
        assertEquals(LiveActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // The same cars again: no second buzz.
        WaitWatch.show(a, pos.api("bob", "bob123").barrier()) {}
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }
}
