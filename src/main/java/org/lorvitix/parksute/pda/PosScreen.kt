/*
 * What the Live, Parked and Renew screens share. Each builds its own views in onCreate and sets
 * txtMessage and busy; work runs a PosApi call off the UI thread and hands the answer back on it.
 */
package org.lorvitix.parksute.pda

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

abstract class PosScreen : AppCompatActivity() {

    protected lateinit var txtMessage: TextView
    protected lateinit var busy: ProgressBar

    protected fun <T> work(job: () -> T, ok: (T) -> Unit, fail: (Exception) -> Unit) {
        Thread {
            try { job().also { result -> runOnUiThread { busy(false); ok(result) } } }
            catch (e: Exception) { runOnUiThread { busy(false); fail(e) } }
        }.start()
    }

    protected fun busy(on: Boolean) {
        busy.visibility = if (on) View.VISIBLE else View.GONE
    }

    protected fun message(text: String, warn: Boolean) {
        txtMessage.text = text
        txtMessage.setTextColor(ContextCompat.getColor(this, if (warn) R.color.bad else R.color.good))
        txtMessage.visibility = View.VISIBLE
    }

    protected fun isSignedOut(e: Exception) = e is PosApi.PosError && e.kind == PosApi.PosError.Kind.SIGN_IN

    protected fun explain(e: Exception): String =
        if (e is PosApi.PosError) e.message ?: "That did not work." else "That did not work. Try again."
}
