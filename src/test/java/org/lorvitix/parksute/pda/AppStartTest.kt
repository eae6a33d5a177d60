/*
 * Builds MainActivity under Robolectric and checks which of its setup, login and work panes is
 * visible, depending on what Prefs holds before launch.
 */
package org.lorvitix.parksute.pda

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which pane the launcher activity opens on. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Each call builds a fresh activity, so prefs written before the call take effect. The
     * returned visibilities are ordered setup, login, work.
     */
    private fun panes(): List<Int> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(a.application is PdaApp)
        return listOf(R.id.paneSetup, R.id.paneLogin, R.id.paneWork).map { a.findViewById<View>(it)!!.visibility }
    }

    @Test fun emptyPrefsShowSetup() {
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), panes())
    }

    @Test fun savedAddressAndTokenShowLogin() {
        Prefs(RuntimeEnvironment.getApplication()).apply { serverUrl = "127.0.0.1"; deviceToken = "t0ken" }
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), panes())
    }
}
