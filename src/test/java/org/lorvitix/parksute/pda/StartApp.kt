package org.lorvitix.parksute.pda

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app (not a test; the test run leaves it out): Robolectric launches MainActivity from
 * the manifest, types the stand-in main computer's address and pairing code on the setup pane and
 * presses Connect. With -Dpos=ADDRESS -Dpairing=CODE it uses a stand-in that is already running,
 * else it starts one.  mvn -q test -Dtest=StartApp [-Dpos=127.0.0.1:8420 -Dpairing=parksute-pair:...]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val pos = System.getProperty("pos")?.let { it to System.getProperty("pairing", "") }
            ?: Stubs.startPos().let { it.url to it.pairing }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.edServer)!!.setText(pos.first)
        a.findViewById<EditText>(R.id.edToken)!!.setText(pos.second)
        a.findViewById<View>(R.id.btnSetupSave)!!.performClick()
        Stubs.waitFor(10000) { a.findViewById<View>(R.id.busy)!!.visibility != View.VISIBLE }
        for (id in listOf(R.id.txtHeader, R.id.txtSubHeader, R.id.txtMessage))
            println(a.findViewById<TextView>(id)!!.text)
    }
}
