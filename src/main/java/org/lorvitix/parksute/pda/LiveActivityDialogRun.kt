package org.lorvitix.parksute.pda

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** Step for a live row's dialog with an image and a label, handed back to [LiveActivity]. */
class LiveActivityDialogRun(
    private val api: PosApi,
    private val row: PosApi.LiveRow,
    private val activity: LiveActivity,
    private val dialog: AlertDialog,
    private val image: ImageView,
    private val label: TextView,
) : Runnable {
    override fun run() = activity.onDialogRun(api, row, dialog, image, label)
}
