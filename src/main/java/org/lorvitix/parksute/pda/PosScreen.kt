/*
 * What the Live, Parked and Renew screens share. Each builds its own views in onCreate from the
 * pieces below (addStatus sets txtMessage and busy); work runs a PosApi call off the UI thread and
 * hands the answer back on it.
 */
package org.lorvitix.parksute.pda

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

abstract class PosScreen : AppCompatActivity() {

    protected lateinit var txtMessage: TextView
    protected lateinit var busy: ProgressBar

    /** The screen's column, padded 16 dp all round. */
    protected fun column() = LinearLayout(this).apply {
        val p = (16 * resources.displayMetrics.density).toInt()
        orientation = LinearLayout.VERTICAL
        setPadding(p, p, p, p)
    }

    /** The screen's bold title line. */
    protected fun heading(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f; setTypeface(typeface, Typeface.BOLD)
        setTextColor(ContextCompat.getColor(this@PosScreen, R.color.text))
    }

    /** Adds the message and busy lines, both hidden, to [box]. */
    protected fun addStatus(box: LinearLayout) {
        txtMessage = TextView(this).apply { textSize = 15f; visibility = View.GONE }
        box.addView(txtMessage)
        busy = ProgressBar(this).apply { visibility = View.GONE }
        box.addView(busy)
    }

    /** Shows [box] in a scroller on the screen's background; returns the scroller. */
    protected fun showScrolling(box: View): ScrollView = ScrollView(this).apply {
        setBackgroundColor(ContextCompat.getColor(this@PosScreen, R.color.bg))
        addView(box)
    }.also { setContentView(it) }

    /** One entry of a list, on the card background. */
    protected fun card(): TextView {
        val d = resources.displayMetrics.density
        return TextView(this).apply {
            textSize = 16f
            setBackgroundColor(ContextCompat.getColor(this@PosScreen, R.color.card))
            setPadding((12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = (6 * d).toInt() }
        }
    }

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
