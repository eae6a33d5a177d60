/*
 * Renews a subscription at the handheld. The screen has no layout, so onCreate builds it in code:
 * a plate box with Find, the subscription's lines, a periods box with Renew, and the message and
 * busy lines. Find looks the plate up; Renew asks for the payment method and renews through
 * PosApi. A finished renewal is left in the companion for MainActivity.onResume (takeDone), and a
 * signed-out error sets signedOut; both finish the screen.
 */
package org.lorvitix.parksute.pda

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

class RenewActivity : PosScreen() {

    companion object {
        // The PosApi cannot travel in an Intent, so open hands it over here.
        private var api: PosApi? = null
        private var carPark = ""
        private var currency = ""
        private var plate = ""
        private var done: Done? = null

        /** Set when the server said the operator is signed out; MainActivity clears it. */
        @Volatile var signedOut = false

        fun open(from: Activity, api: PosApi, carPark: String, currency: String, plate: String) {
            this.api = api; this.carPark = carPark; this.currency = currency; this.plate = plate
            from.startActivity(Intent(from, RenewActivity::class.java))
        }

        /** The finished renewal, handed out once. */
        fun takeDone(): Done? = done.also { done = null }
    }

    /** A finished renewal: the message for the main screen and what the server returned. */
    class Done(val text: String, val renewed: PosApi.Renewed)

    private lateinit var edPlate: EditText
    private lateinit var txtSub: TextView
    private lateinit var edPeriods: EditText
    private lateinit var btnRenew: Button
    /** The subscription found for the plate; Renew does nothing until one is found. */
    private var sub: PosApi.Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = column()
        box.addView(heading("Renew a subscription \u00b7 ${carPark.ifBlank { "Parksute" }}"))
        edPlate = EditText(this).apply {
            hint = "Plate"; isSingleLine = true; setText(plate)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        box.addView(edPlate)
        box.addView(Button(this).apply { this.text = "Find"; setOnClickListener { find() } })
        txtSub = TextView(this).apply {
            textSize = 16f; setTextColor(ContextCompat.getColor(this@RenewActivity, R.color.text))
            visibility = View.GONE
        }
        box.addView(txtSub)
        edPeriods = EditText(this).apply {
            hint = "Periods to pay"; isSingleLine = true; setText("1")
            inputType = InputType.TYPE_CLASS_NUMBER
            visibility = View.GONE
        }
        box.addView(edPeriods)
        btnRenew = Button(this).apply {
            this.text = "Renew"; visibility = View.GONE; setOnClickListener { askMethod() }
        }
        box.addView(btnRenew)
        addStatus(box)
        showScrolling(box)
        // The prefilled plate is looked up at once.
        if (edPlate.text.isNotBlank()) find()
    }

    /** Look the plate up and show its holder, plan and end date, or say there is none. */
    private fun find() {
        val a = api ?: return finish()
        val p = edPlate.text.toString().trim()
        if (p.isEmpty()) { message("Type the plate of the subscription.", true); return }
        sub = null
        txtSub.visibility = View.GONE; edPeriods.visibility = View.GONE; btnRenew.visibility = View.GONE
        busy(true)
        work({ a.subscription(p) }, { s ->
            if (s == null) {
                message("No subscription under \"$p\".", true)
                return@work
            }
            sub = s
            txtSub.text = "${s.holder}\n${s.plan} \u00b7 $currency ${"%.2f".format(s.price)} a period\n" +
                "Ends ${s.endDate}"
            txtSub.visibility = View.VISIBLE; edPeriods.visibility = View.VISIBLE; btnRenew.visibility = View.VISIBLE
            txtMessage.visibility = View.GONE
        }, ::failed)
    }

    /** Check the periods, then ask how the renewal is paid. */
    private fun askMethod() {
        val s = sub ?: return
        val periods = edPeriods.text.toString().trim().toIntOrNull() ?: 0
        if (periods < 1) { message("Enter how many periods to pay, 1 or more.", true); return }
        val total = "$currency ${"%.2f".format(s.price * periods)}"
        AlertDialog.Builder(this)
            .setTitle("${s.plate}: $periods \u00d7 ${s.plan} \u2014 $total. Paid how?")
            .setItems(s.methods.map { it.name }.toTypedArray()) { _, which -> renew(s, periods, s.methods[which]) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun renew(s: PosApi.Subscription, periods: Int, m: PosApi.PayMethod) {
        val a = api ?: return finish()
        busy(true)
        work({ a.renew(s.plate, periods, m.code) }, { r ->
            done = Done("${s.plate} renewed until ${r.endDate}.", r)
            finish()
        }, ::failed)
    }

    private fun failed(e: Exception) {
        // A signed-out error leaves the screen; MainActivity then forces a fresh sign-in.
        if (isSignedOut(e)) { signedOut = true; finish() } else message(explain(e), true)
    }
}
