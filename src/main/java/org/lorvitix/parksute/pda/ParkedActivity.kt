/*
 * Lists the cars parked now. The screen has no layout, so onCreate builds it in code: a header
 * with the count, one row per car (plate, type, time in, owed so far), and the message and busy
 * lines. The list is fetched once, off the UI thread, when the screen opens.
 */
package org.lorvitix.parksute.pda

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat

class ParkedActivity : PosScreen() {

    companion object {
        // The PosApi cannot travel in an Intent, so open hands it over here.
        private var api: PosApi? = null
        private var carPark = ""
        private var currency = ""

        fun open(from: Activity, api: PosApi, carPark: String, currency: String) {
            this.api = api; this.carPark = carPark; this.currency = currency
            from.startActivity(Intent(from, ParkedActivity::class.java))
        }
    }

    private lateinit var txtCount: TextView
    private lateinit var rows: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * d).toInt(), (16 * d).toInt(), (16 * d).toInt(), (16 * d).toInt())
        }
        txtCount = TextView(this).apply {
            text = "Parked now \u00b7 ${carPark.ifBlank { "Parksute" }}"
            textSize = 18f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@ParkedActivity, R.color.text))
        }
        box.addView(txtCount)
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(rows)
        txtMessage = TextView(this).apply { textSize = 15f; visibility = View.GONE }
        box.addView(txtMessage)
        busy = ProgressBar(this).apply { visibility = View.GONE }
        box.addView(busy)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@ParkedActivity, R.color.bg))
            addView(box)
        })
        load()
    }

    private fun load() {
        val a = api ?: return finish()
        busy(true)
        work({ a.parked() }, { cars -> show(cars) }, { e -> message(explain(e), true) })
    }

    private fun show(cars: List<PosApi.ParkedCar>) {
        txtCount.text = "${cars.size} parked now \u00b7 ${carPark.ifBlank { "Parksute" }}"
        rows.removeAllViews()
        val d = resources.displayMetrics.density
        for (c in cars) {
            // The time in is cut from an ISO date-time, e.g. "2024-05-01T08:15:00" gives 08:15.
            val at = c.entryTime.substringAfter('T').take(5)
            rows.addView(TextView(this).apply {
                text = "${c.plate}  \u00b7  ${typeLabel(c.type)}  \u00b7  in $at\n" +
                    "Owed so far $currency ${"%.2f".format(c.owed)}"
                textSize = 16f
                setTextColor(ContextCompat.getColor(this@ParkedActivity, R.color.text))
                setBackgroundColor(ContextCompat.getColor(this@ParkedActivity, R.color.card))
                setPadding((12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = (6 * d).toInt() }
            })
        }
        if (cars.isEmpty()) message("No cars are parked now.", false)
    }
}
