/*
 * Passes a dialog button click to the top-level quoteLostClick. It supplies the input box,
 * vehicle, quoted total, pay method, discount and discount reason captured when the listener was
 * built.
 */
package org.lorvitix.parksute.pda

import android.content.DialogInterface
import android.widget.EditText
import org.lorvitix.parksute.pda.PosApi.PayMethod
import org.lorvitix.parksute.pda.PosApi.Vehicle

class QuoteLostClickListener(
    private val input: EditText,
    private val settle: CarSettle,
    private val vehicle: Vehicle,
    private val total: Double,
    private val method: PayMethod,
    private val discount: Double,
    private val reason: String?,
) : DialogInterface.OnClickListener {
    /**
     * which identifies the pressed button and is forwarded untouched, along with the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) =
        quoteLostClick(
            input, settle, vehicle, total, method, discount, reason, dialog, which)
}
