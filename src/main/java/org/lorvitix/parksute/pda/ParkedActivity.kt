/*
 * Lists the cars parked now. The screen has no layout, so onCreate builds it in code: a header
 * with the count, one row per car (plate, type, time in, owed so far), and the message and busy
 * lines. The list is fetched once, off the UI thread, when the screen opens.
 */
package org.lorvitix.parksute.pda

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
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
        val box = column()
        txtCount = heading("Parked now \u00b7 ${carPark.ifBlank { "Parksute" }}")
        box.addView(txtCount)
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(rows)
        addStatus(box)
        showScrolling(box)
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
        for (c in cars) {
            // The time in is cut from an ISO date-time, e.g. "2024-05-01T08:15:00" gives 08:15.
            val at = c.entryTime.substringAfter('T').take(5)
            rows.addView(card().apply {
                text = "${c.plate}  \u00b7  ${typeLabel(c.type)}  \u00b7  in $at\n" +
                    "Owed so far $currency ${"%.2f".format(c.owed)}"
                setTextColor(ContextCompat.getColor(this@ParkedActivity, R.color.text))
            })
        }
        if (cars.isEmpty()) message("No cars are parked now.", false)
    }
}
