/*
 * Text watcher for the confirm pay dialog. After every edit to a box it watches, it reruns
 * CarSettle.confirmPayRefresh with the discount and total views, the part checkbox and preview,
 * the dim, warn and step values, and the discount and part boxes. The watcher holds no state of
 * its own, so every figure is recomputed from the captured views.
 */
package org.lorvitix.parksute.pda

import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.lorvitix.parksute.pda.PosApi.Vehicle

/** Recomputes the confirm pay dialog's figures after each edit. */
class ConfirmPayWatcher internal constructor(
    private val discountVal: TextView,
    private val settle: CarSettle,
    private val totalVal: TextView,
    private val partTick: CheckBox,
    private val partPreview: TextView,
    private val dim: Int,
    private val warn: Int,
    private val step: Double,
    private val discountBox: EditText,
    private val vehicle: Vehicle,
    private val partBox: EditText,
) : TextWatcher {
    /**
     * Only this hook acts, so the refresh always sees the box's finished text rather than a
     * half-applied change.
     */
    override fun afterTextChanged(e: Editable) {
        CarSettle.confirmPayRefresh(
            discountVal, settle, totalVal, partTick, partPreview, dim, warn, step,
            discountBox, vehicle, partBox)
    }

    /**
     * Left empty because the refresh needs only the completed edit.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
