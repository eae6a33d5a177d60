/*
 * Polls a PosApi's barrier lanes every ten seconds on the main looper, runs each request on a new
 * thread and hands results back to the UI thread. There show adds or updates one tagged bar pinned
 * to the bottom of the activity's content view. The bar lists lanes whose car is in alert or has
 * no record. The shared announced set makes buzz fire only when a new lane/plate pair appears.
 */
package org.lorvitix.parksute.pda

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

/**
 * App-wide "a driver is waiting" alert for cashiers. This polls every lane's
 * live car and shows a bar at the bottom of the screen; tapping it runs the
 * given callback so the lane gets dealt with.
 */
object WaitWatch {

    private const val POLL_MS = 10_000L
    private const val TAG = "waitwatch-bar"

    /**
     * Holds the current tick so stop can cancel it.
     */
    private var poll: Runnable? = null
    // "laneId:plate" keys already announced — buzz once per appearance, not per poll.
    private val announced = mutableSetOf<String>()
    private val handler = Handler(Looper.getMainLooper())

    /** Start polling [api]'s barrier endpoint and surfacing a bar on [activity].
     *  [api] is re-evaluated every tick. */
    fun start(activity: Activity, api: () -> PosApi?, onTap: () -> Unit) {
        // Cancels any earlier loop, so only one runs.
        stop()
        val tick = object : Runnable {
            override fun run() {
                val a = api()
                if (a != null) {
                    Thread {
                        // A failed request yields null and is skipped, leaving the bar unchanged
                        // until the next tick.
                        val lanes = try { a.barrier() } catch (_: Exception) { null }
                        if (lanes != null) activity.runOnUiThread { if (!activity.isFinishing) show(activity, lanes, onTap) }
                    }.start()
                }
                // Reposts whether or not api() gave null, and without waiting for the request
                // thread to finish.
                handler.postDelayed(this, POLL_MS)
            }
        }
        poll = tick
        handler.post(tick)
    }

    fun stop() {
        // Only the pending post is removed; a request thread already started still delivers its
        // result.
        poll?.let { handler.removeCallbacks(it) }
        poll = null
    }

    fun show(activity: Activity, lanes: List<PosApi.BarrierLane>, onTap: () -> Unit) {
        val waiting = lanes.filter { it.car?.alert == true || it.car?.noRecord == true }
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Looked up by tag so repeated calls reuse one view instead of stacking new ones.
        val bar = root.findViewWithTag<TextView>(TAG)
        if (waiting.isEmpty()) {
            bar?.visibility = View.GONE
            // Clearing here means a car that reappears later buzzes again.
            announced.clear()
            return
        }
        val b = bar ?: activity.let { act ->
            val d = act.resources.displayMetrics.density
            TextView(act).apply {
                tag = TAG
                setBackgroundColor(ContextCompat.getColor(act, R.color.bad))
                setTextColor(ContextCompat.getColor(act, R.color.text))
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setPadding((16 * d).toInt(), (12 * d).toInt(), (16 * d).toInt(), (14 * d).toInt())
                elevation = 12 * d
                // Sizes are in dp scaled by density, e.g. 16 at density 2 gives 32 px; the bar is
                // full width, wraps its height and sits at the bottom.
                root.addView(this, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            }
        }
        b.visibility = View.VISIBLE
        b.setOnClickListener { onTap() }
        b.text = waiting.joinToString(System.lineSeparator()) { l ->
            val c = l.car!!
            // For example 125 seconds gives m 2, s 5, shown as "2:05".
            val m = c.seconds / 60; val s = c.seconds % 60
            val name = l.name.ifBlank { l.type }
            if (c.noRecord) "⚠ ${c.plate.ifBlank { "A car" }} at $name: NO RECORD — not found inside"
            else "⚠ ${c.plate.ifBlank { "A car" }} waiting at $name — $m:${s.toString().padStart(2, '0')}"
        } + System.lineSeparator() + "Tap to deal with it"

        val keys = waiting.map { "${it.laneId}:${it.car!!.plate}" }.toSet()
        if ((keys - announced).isNotEmpty()) {
            announced.addAll(keys - announced)
            buzz(activity)
        }
        // Drops keys for cars no longer waiting, so their return counts as new.
        announced.retainAll(keys)
    }

    private fun buzz(ctx: Context) {
        try {
            (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.let { v ->
                if (v.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        // No delay, 400 ms on, 200 off, 400 on; -1 means no repeat.
                        v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400), -1))
                    else @Suppress("DEPRECATION") v.vibrate(longArrayOf(0, 400, 200, 400), -1)
                }
            }
        } catch (_: Exception) {}
        try {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
            // The tone is released after 600 ms, once the 400 ms beep is over.
            Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 600)
        } catch (_: Exception) {}
    }
}
