package org.lorvitix.parksute.pda

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.net.ServerSocket
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** This view and every view below it. */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** Whether a line of this dialog holds [text]. */
fun Dialog.says(text: String) = window!!.decorView.all().any { it is TextView && text in it.text }

/** Shared test helpers: the stand-in main computer, waiting on background work and dialogs, signing in. */
object Stubs {

    /** A running stubs/pos_server.py; [pairing] is the code it printed, [log] its request log. */
    class Pos(val url: String, val pairing: String, private val process: Process, val log: List<String>) {
        val deviceId: Int get() = HandheldSign.parsePairing(pairing)!!.first
        val token: String get() = HandheldSign.parsePairing(pairing)!!.second
        fun stop() { process.destroy(); process.waitFor() }

        /** How many requests to /v1/[path] the stand-in has answered. */
        fun calls(path: String) = log.count { "/v1/$path " in it }

        /** Saves this stand-in's address and pairing in the app's settings. */
        fun pair() {
            val id = deviceId
            Prefs(RuntimeEnvironment.getApplication()).apply { serverUrl = url; deviceToken = token; deviceId = id }
        }

        /** Another client of this stand-in, signed in as [user]. */
        fun api(user: String, password: String) = PosApi(url, token, deviceId).apply { login(user, password) }
    }

    /** Starts a fresh stand-in on a free port. */
    fun startPos(): Pos {
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder("python3", "stubs/pos_server.py", port.toString()).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        // The first line comes once the port is bound.
        val first = out.readLine() ?: error("stubs/pos_server.py did not start")
        val log = Collections.synchronizedList(mutableListOf<String>())
        Thread { out.forEachLine { log += it } }.apply { isDaemon = true }.start()
        return Pos("http://127.0.0.1:$port", first.removePrefix("PAIRING ").trim(), p, log)
    }

    /** Runs the main looper until [cond] holds. */
    fun waitFor(timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting")
            Thread.sleep(20)
        }
    }

    /** Waits for a showing dialog that says [text]. */
    fun dialog(text: String, timeoutMs: Long = 5000): Dialog {
        waitFor(timeoutMs) { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.says(text) } == true }
        return ShadowDialog.getLatestDialog()
    }

    /** Waits for a showing dialog that is not in [seen] yet, and adds it there. */
    fun nextDialog(seen: MutableSet<Dialog>): Dialog {
        waitFor { ShadowDialog.getLatestDialog()?.let { it.isShowing && it !in seen } == true }
        return ShadowDialog.getLatestDialog().also { seen += it }
    }

    /** Launches MainActivity paired with [pos] and signs [user] in; returns once the work pane shows. */
    fun signedIn(pos: Pos, user: String = "anna", password: String = "anna123"): ActivityController<MainActivity> {
        pos.pair()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        a.findViewById<EditText>(R.id.edUser)!!.setText(user)
        a.findViewById<EditText>(R.id.edPass)!!.setText(password)
        a.findViewById<View>(R.id.btnLogin)!!.performClick()
        waitFor { a.findViewById<View>(R.id.paneWork)!!.visibility == View.VISIBLE }
        return c
    }
}
