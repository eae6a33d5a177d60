/*
 * Forwards a tap on the confirm pay dialog's button to CarSettle.confirmPayClick, passing the
 * captured boxes, checkbox, vehicle, base amount, dialog and pay method together with the tapped
 * view.
 */
package org.lorvitix.parksute.pda

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.lorvitix.parksute.pda.PosApi.PayMethod
import org.lorvitix.parksute.pda.PosApi.Vehicle

/** The button tap on the confirm pay dialog. */
class PayClickListener(
    private val input: EditText,
    private val vehicle: Vehicle,
    private val settle: CarSettle,
    private val check: CheckBox,
    private val partBox: EditText,
    private val amount: Double,
    private val discountBox: EditText,
    private val dialog: AlertDialog,
    private val amountBox: EditText,
    private val method: PayMethod,
) : View.OnClickListener {
    /**
     * Only widget references are captured, not their text, so each tap makes confirmPayClick read
     * whatever the boxes hold at that moment.
     */
    override fun onClick(view: View) =
        CarSettle.confirmPayClick(
            input, vehicle, settle, check, partBox, amount, discountBox, dialog,
            amountBox, method, view)
}
