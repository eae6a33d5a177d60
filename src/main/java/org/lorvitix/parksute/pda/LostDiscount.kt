package org.lorvitix.parksute.pda

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Asks for a manual discount on a lost-ticket exit and reports it back.
 *
 * The discount is entered as an amount of money, at most [before].
 */
object LostDiscount {
    /** Converts dp to pixels at this activity's screen density. */
    private fun Activity.px(x: Int) = (x * resources.displayMetrics.density).toInt()

    /** Text describing the discount taken off; empty when there is none. */
    fun line(currency: String, discount: Double, reason: String): String =
        if (discount <= 0.0) ""
        else "\n\nDiscount $currency ${"%.2f".format(discount)}" +
            (if (reason.isBlank()) "" else " ($reason)") + " taken off."

    fun ask(act: Activity, currency: String, before: Double, onOk: (Double, String) -> Unit) {
        fun px(x: Int) = act.px(x)

        val form = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(8), px(20), 0)
        }
        fun field(hint: String, input: Int? = null) = EditText(act).apply {
            this.hint = hint
            if (input != null) inputType = input
            isSingleLine = true
        }

        // Shows the total the discount is taken from.
        form.addView(TextView(act).apply {
            text = "Total before discount: $currency " + "%.2f".format(before)
            textSize = 14f
        })
        val amount = field("Discount amount ($currency)",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val reason = field("Reason (optional)")
        reason.filters = arrayOf(InputFilter.LengthFilter(120))   // at most 120 characters
        form.addView(amount)
        form.addView(reason)

        val dlg = AlertDialog.Builder(act)
            .setTitle("Discount on the lost ticket")
            .setView(form)
            .setPositiveButton("Apply", null)   // wired below so a bad value keeps the dialog open
            .setNegativeButton("Cancel", null)
            .show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val v = amount.text.toString().trim().toDoubleOrNull()
            when {
                v == null || v <= 0.0 -> amount.error = "Enter an amount"
                // 0.005 slack so the full total, entered to the cent, is accepted
                v > before + 0.005    -> amount.error = "At most ${"%.2f".format(before)}"
                else -> { dlg.dismiss(); onOk(v, reason.text.toString().trim()) }
            }
        }
    }
}
