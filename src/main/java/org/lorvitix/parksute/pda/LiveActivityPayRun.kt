/*
 * Captures one live row's payment values and dialog views so the step can run later as a Runnable,
 * handing them all to LiveActivity.onPayRun.
 */
package org.lorvitix.parksute.pda

import android.widget.EditText
import android.view.View
import androidx.appcompat.app.AlertDialog

/** Step for a live row's dialog, handed back to [LiveActivity]. */
class LiveActivityPayRun(
    private val api: PosApi,
    private val row: PosApi.LiveRow,
    private val value: String,
    private val note: String,
    private val activity: LiveActivity,
    private val dialog: AlertDialog,
    private val fill: View,
    private val input: EditText,
) : Runnable {
    /**
     * Each captured value is passed through unchanged; only activity receives the call.
     */
    override fun run() = activity.onPayRun(api, row, value, note, dialog, fill, input)
}
