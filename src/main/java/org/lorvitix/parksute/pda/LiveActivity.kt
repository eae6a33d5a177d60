/*
 * The Live screen: every lane with the car standing at it, then the latest plate reads. There is
 * no layout, so onCreate builds it in code inside the scroller. load fetches both lists off the UI
 * thread, every few seconds while the screen shows; a lane is redrawn only when its barrierKey
 * changed. Tapping a lane's car leaves a Pick that MainActivity takes on resume; a plate read
 * opens a dialog with its picture, where a car that owes can pay cash. A signed-out answer sets
 * signedOut and closes the screen, so MainActivity asks for a fresh sign-in.
 */
package org.lorvitix.parksute.pda

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

class LiveActivity : PosScreen() {

    companion object {
        private const val POLL_MS = 5_000L

        // The PosApi cannot travel in an Intent, so open hands it over here.
        private var api: PosApi? = null
        private var carPark = ""
        private var currency = ""
        private var pick: Pick? = null

        /** Set when the server said the operator is signed out; MainActivity clears it. */
        var signedOut = false

        fun open(from: Activity, api: PosApi, carPark: String, currency: String) {
            this.api = api; this.carPark = carPark; this.currency = currency
            from.startActivity(Intent(from, LiveActivity::class.java))
        }

        /** The car picked here, handed over once. */
        fun takePick(): Pick? = pick.also { pick = null }
    }

    /** A car picked for the main screen; [action] runs once it is shown, [side] is its lane's gate. */
    class Pick(val plate: String, val sessionId: Long?, val action: String?, val side: String)

    lateinit var scroller: ScrollView
    private lateinit var lanes: LinearLayout
    private lateinit var rows: LinearLayout

    // Last barrierKey drawn for each lane id, in the order the lanes are shown.
    private val drawn = LinkedHashMap<Int, CharSequence>()
    private val poll = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            load(false)
            poll.postDelayed(this, POLL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        val box = column()
        box.addView(heading("Live \u00b7 ${carPark.ifBlank { "Parksute" }}"))
        box.addView(LinearLayout(this).apply {
            addView(button("Refresh", LiveActivityReloadLambda(this@LiveActivity)))
            addView(button("Top", LiveActivityScrollTopLambda(this@LiveActivity)))
        })
        addStatus(box)
        lanes = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(lanes)
        box.addView(TextView(this).apply {
            text = "Latest plate reads"
            textSize = 16f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@LiveActivity, R.color.muted))
            setPadding(0, (16 * d).toInt(), 0, 0)
        })
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(rows)
        scroller = showScrolling(box)
    }

    override fun onResume() {
        super.onResume()
        poll.post(tick)
    }

    override fun onPause() {
        poll.removeCallbacks(tick)
        super.onPause()
    }

    private fun button(label: String, onTap: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onTap() }
    }

    /** Fetches the lanes and the plate reads; [force] redraws every lane, changed or not. */
    fun load(force: Boolean) {
        val a = api ?: return finish()
        if (force) busy(true)
        work({ a.barrier() to a.live() }, { (l, r) ->
            showLanes(l, force)
            showRows(r)
        }, { e -> failed(e) })
    }

    private fun showLanes(list: List<PosApi.BarrierLane>, force: Boolean) {
        // Lanes added or gone: start the list over.
        if (list.map { it.laneId } != drawn.keys.toList()) {
            lanes.removeAllViews()
            drawn.clear()
        }
        list.forEachIndexed { i, l ->
            val key = barrierKey(l)
            if (!force && drawn[l.laneId] == key) return@forEachIndexed
            drawn[l.laneId] = key
            val v = lanes.getChildAt(i) as? TextView ?: card().also { lanes.addView(it) }
            drawLane(v, l)
        }
    }

    private fun drawLane(v: TextView, l: PosApi.BarrierLane) {
        val c = l.car
        val head = "${l.gate.replaceFirstChar { it.uppercase() }} \u00b7 ${l.name.ifBlank { l.type }}" +
            if (l.held) " \u00b7 barrier held" else ""
        if (c == null) {
            v.text = "$head\nNo car"
            v.setTextColor(ContextCompat.getColor(this, R.color.muted))
            v.setOnClickListener(null)
            v.isClickable = false
            return
        }
        val visit = c.visit
        val owes = visit != null && !visit.paid && visit.due > 0.005
        val money = when {
            visit == null -> ""
            owes -> "\nDue $currency ${"%.2f".format(visit.due)}"
            else -> "\nPaid"
        }
        v.text = "$head\n${c.plate.ifBlank { "No plate read" }}" + (c.posBadge?.let { "  [$it]" } ?: "") +
            "\n${c.what}$money"
        v.setTextColor(ContextCompat.getColor(this, if (c.alert || c.noRecord) R.color.bad else R.color.text))
        v.setOnClickListener(LiveActivityBarrierClick(this, visit?.sessionId, owes, c, l))
    }

    /** A car tapped at a lane goes to the main screen; one that owes at an exit goes to cash. */
    fun onBarrierClick(id: Long?, owes: Boolean, car: PosApi.BarrierCar, lane: PosApi.BarrierLane, view: View) {
        view.isEnabled = false
        pick = Pick(car.plate, id, if (owes && lane.gate == "exit") "cash" else null, lane.gate)
        finish()
    }

    private fun showRows(list: List<PosApi.LiveRow>) {
        rows.removeAllViews()
        for (r in list) {
            rows.addView(card().apply {
                // The time is cut from an ISO date-time, e.g. "2024-05-01T08:15:00" gives 08:15.
                text = "${r.time.substringAfter('T').take(5)}  ${r.plate.ifBlank { "No plate read" }}" +
                    "  \u00b7  ${r.lane}\n${r.what}" +
                    if (r.due > 0.005) " \u00b7 owes $currency ${"%.2f".format(r.due)}" else ""
                setTextColor(ContextCompat.getColor(this@LiveActivity, R.color.text))
                setOnClickListener { showRow(r) }
            })
        }
    }

    /** A plate read's picture and words; a car that still owes can pay cash here. */
    private fun showRow(r: PosApi.LiveRow) {
        val a = api ?: return finish()
        val image = ImageView(this).apply { adjustViewBounds = true }
        val label = TextView(this).apply { text = "Loading\u2026" }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 8, 48, 0)
            addView(image); addView(label)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(r.plate.ifBlank { "No plate read" })
            .setView(box)
            .setNegativeButton("Close", null)
            .create()
        if (r.sessionId != null && r.due > 0.005) {
            val input = EditText(this).apply {
                hint = "Cash handed over ($currency)"
                setText("%.2f".format(r.due))
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                isSingleLine = true
            }
            val note = EditText(this).apply { hint = "Note (optional)"; isSingleLine = true }
            val fill = Button(this).apply { text = "Take cash $currency ${"%.2f".format(r.due)}" }
            fill.setOnClickListener {
                val value = input.text.toString().trim()
                // Less than the amount owed cannot settle the car.
                if ((value.toDoubleOrNull() ?: -1.0) < r.due) {
                    input.error = "At least ${"%.2f".format(r.due)}"
                    return@setOnClickListener
                }
                fill.isEnabled = false
                Thread(LiveActivityPayRun(a, r, value, note.text.toString().trim(), this, dialog, fill, input)).start()
            }
            box.addView(input); box.addView(note); box.addView(fill)
        }
        dialog.show()
        Thread(LiveActivityDialogRun(a, r, this, dialog, image, label)).start()
    }

    /** Runs off the UI thread: loads the read's picture, then its words, into the dialog. */
    fun onDialogRun(api: PosApi, row: PosApi.LiveRow, dialog: AlertDialog, image: ImageView, label: TextView) {
        val words = "${row.what} at ${row.lane}, ${row.time.substringAfter('T').take(5)}" +
            if (row.due > 0.005) "\nOwes $currency ${"%.2f".format(row.due)}" else ""
        try {
            val bytes = if (row.picture) api.picture(row.id) else null
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            runOnUiThread {
                if (bitmap != null) image.setImageBitmap(bitmap) else image.visibility = View.GONE
                label.text = words
            }
        } catch (e: Exception) {
            runOnUiThread {
                if (isSignedOut(e)) { dialog.dismiss(); LiveActivitySignOutLambda(this)() }
                else label.text = "$words\n${explain(e)}"
            }
        }
    }

    /** Runs off the UI thread: takes [value] in cash for the read's car, with [note] as its reference. */
    fun onPayRun(api: PosApi, row: PosApi.LiveRow, value: String, note: String, dialog: AlertDialog, fill: View, input: EditText) {
        try {
            val sessionId = row.sessionId ?: return
            val cash = api.pickSession(sessionId, row.plate).methods.first { !it.isCard }
            val r = api.pay(sessionId, cash.code, value.toDouble(), row.due, note.ifBlank { null })
            runOnUiThread {
                dialog.dismiss()
                message("Paid ${r.plate.ifBlank { r.ticket }}: $currency ${"%.2f".format(r.total)}" +
                    (r.change?.let { " \u00b7 change ${"%.2f".format(it)}" } ?: ""), false)
                load(true)
            }
        } catch (e: Exception) {
            runOnUiThread {
                fill.isEnabled = true
                if (isSignedOut(e)) { dialog.dismiss(); LiveActivitySignOutLambda(this)() }
                else input.error = explain(e)
            }
        }
    }

    private fun failed(e: Exception) {
        if (isSignedOut(e)) LiveActivitySignOutLambda(this)() else message(explain(e), true)
    }
}
