/*
 * Settles one car whose visit allows a discount or a part payment. MainActivity.choosePay hands
 * the whole settlement over through run, which loads the car and goes to choosePay. Each step is
 * one of the small helper classes beside this file (the Calls, Actions and Listeners), and every
 * server call goes through work: a background thread, with the result or the failure back on the
 * UI thread. paid shows and prints the receipt, then onSettled hands the screen back; a signed-out
 * error calls onSignedOut.
 */
package org.lorvitix.parksute.pda

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.lorvitix.parksute.pda.PosApi.PayMethod
import org.lorvitix.parksute.pda.PosApi.Receipt
import org.lorvitix.parksute.pda.PosApi.Vehicle

class CarSettle(
    private val activity: MainActivity,
    val api: PosApi,
    private val prefs: Prefs,
    private val onSettled: () -> Unit,
    private val onSignedOut: () -> Unit,
) {
    /** Where a receipt prints: the handheld's paired printer, the booth, or nowhere. */
    sealed class Where {
        class Handheld(val device: BluetoothDevice) : Where()
        object Booth : Where()
        object Nowhere : Where()
    }

    // The car being settled, kept so that onChanged can load it again.
    private var sessionId = 0L
    private var plate = ""

    /** Loads the car, then takes its payment of the given kind ("card" or "cash"). */
    fun run(sessionId: Long, plate: String, kind: String) {
        this.sessionId = sessionId
        this.plate = plate
        load { v -> choosePay(v, kind == "card") }
    }

    /** Something changed on the car: load it again and offer its choices. */
    fun onChanged() = load { v -> offer(v) }

    private fun load(then: (Vehicle) -> Unit) {
        // An empty reason only reloads the car. A car that is no longer parked is settled.
        work({ api.validate(sessionId, plate, "") }, then) { e ->
            when {
                signedOut(e) -> onSignedOut()
                e is PosApi.NotRecognised -> onSettled()
                else -> { toast(activity.explain(e)); onSettled() }
            }
        }
    }

    /** What can be done with the car now, by the same rules as the buttons on the vehicle card. */
    private fun offer(v: Vehicle) {
        val payable = !v.alreadyPaid && v.total > 0.0
        val choices = listOfNotNull(
            if (payable && v.methods.any { !it.isCard }) "Take cash" to ChooseCashAction(this, v) else null,
            if (payable && v.methods.any { it.isCard }) "Paid by card" to ChooseCardAction(this, v) else null,
            if (v.canValidate || v.canRemove)
                (if (v.canRemove) "Remove validation" else "Validate (free)") to AskValidateAction(this, v)
            else null,
            if (v.canRelease) "Let out (free)" to ConfirmReleaseAction(this, v) else null,
            if (v.lostTicket && !v.alreadyPaid) "Lost ticket" to AskLostAction(this, v) else null,
        )
        // Nothing left to do: the settlement is over.
        if (choices.isEmpty()) return onSettled()
        AlertDialog.Builder(activity)
            .setTitle("${label(v)} — ${money(v.total)}")
            .setItems(choices.map { it.first }.toTypedArray()) { _, which -> choices[which].second() }
            .setNegativeButton("Close") { _, _ -> onSettled() }
            .show()
    }

    /**
     * Takes a cash or card payment. With one method of the kind it goes straight to the
     * confirmation; with several, the operator picks one first; with none, the car's choices show.
     */
    fun choosePay(v: Vehicle, card: Boolean) {
        val own = if (v.alreadyPaid || v.total <= 0.0) emptyList() else v.methods.filter { it.isCard == card }
        when (own.size) {
            0 -> offer(v)
            1 -> confirmPay(v, own[0])
            else -> AlertDialog.Builder(activity)
                .setTitle(if (card) "Which card payment?" else "Which cash payment?")
                .setItems(own.map { it.name }.toTypedArray()) { _, which -> confirmPay(v, own[which]) }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * The confirmation: the total, a discount box, a part-payment tick with its box, and the cash
     * received (cash) or the slip reference (card). The figures follow every edit.
     */
    private fun confirmPay(v: Vehicle, m: PayMethod) {
        val c = prefs.currency
        fun box(hint: String) = EditText(activity).apply {
            this.hint = hint
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            isSingleLine = true
        }
        val totalVal = TextView(activity).apply { textSize = 18f }
        val discountVal = TextView(activity)
        val discountBox = box("Discount ($c)")
        val partTick = CheckBox(activity).apply { text = "Part payment — the rest stays owed" }
        val partBox = box("Paid now ($c)")
        val partPreview = TextView(activity)
        val amountBox = box("Cash received ($c, optional)")
        val input = activity.referenceBox()
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is in pixels: 48 on the left and right, 8 on top.
            setPadding(48, 8, 48, 0)
            addView(totalVal)
            if (v.discountAllowed) { addView(discountBox); addView(discountVal) }
            if (v.partialAllowed) { addView(partTick); addView(partBox); addView(partPreview) }
            addView(if (m.isCard) input else amountBox)
        }
        val watcher = ConfirmPayWatcher(
            discountVal, this, totalVal, partTick, partPreview,
            ContextCompat.getColor(activity, R.color.dim), ContextCompat.getColor(activity, R.color.warn),
            0.01, discountBox, v, partBox)
        discountBox.addTextChangedListener(watcher)
        partBox.addTextChangedListener(watcher)
        partTick.setOnCheckedChangeListener { _, _ -> watcher.afterTextChanged(partBox.text) }
        watcher.afterTextChanged(discountBox.text)   // the first figures

        val dialog = AlertDialog.Builder(activity)
            .setTitle("${label(v)} — ${money(v.total)}")
            .setView(form)
            .setPositiveButton(if (m.isCard) "Card paid" else "Cash collected", null)   // wired below so a bad value keeps the dialog open
            .setNeutralButton("More") { _, _ -> offer(v) }
            .setNegativeButton("Cancel", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            PayClickListener(input, v, this, partTick, partBox, v.total, discountBox, dialog, amountBox, m))
    }

    fun askValidate(v: Vehicle) {
        // The mode is fixed when the dialog opens, so the button acts on the state shown then.
        val remove = v.canRemove
        val input = EditText(activity).apply {
            hint = "Reason"
            setText(if (remove) "" else prefs.lastValidationReason)
            setSingleLine(true)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (remove) "Remove the validation?" else "Validate ${label(v)} free?")
            .setMessage(
                if (remove) "It will be charged at exit as normal."
                else "Its parking for this visit is not charged. Recorded with your name."
            )
            .setView(input)
            .setPositiveButton(if (remove) "Remove" else "Validate", null)
            .setNegativeButton("Cancel", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val reason = input.text.toString().trim()
            if (reason.isEmpty()) {
                input.error = "Give a reason \u2014 it goes on the record."
                return@setOnClickListener
            }
            if (!remove) prefs.lastValidationReason = reason
            dialog.dismiss()
            work(ValidateCall(this, v, reason, remove), ValidateSaid(this), ::failed)
        }
    }

    fun confirmRelease(v: Vehicle) {
        AlertDialog.Builder(activity)
            .setTitle("Let ${label(v)} out free?")
            .setMessage("Nothing is owed. The record is closed with your name.\n\n" +
                "The exit barrier opens when the car reaches it.")
            .setPositiveButton("Let out") { _, _ -> work(ReleaseCall(this, v), ReleasedAction(this), ::failed) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Asks how a lost ticket is paid, then quotes it. */
    fun askLost(v: Vehicle) {
        // When the till lists no methods of its own, a single cash method is used.
        val own = if (v.tillListsMethods) v.methods else listOf(PayMethod("Cash", "Cash", isCard = false))
        if (own.isEmpty()) {
            toast("No cash or card payment is switched on in Parksute Settings. " +
                "Take the payment at the main computer.")
            return
        }
        if (own.size == 1) quoteLost(v, own[0], 0.0, "")
        else AlertDialog.Builder(activity)
            .setTitle("Lost ticket — paid how?")
            .setItems(own.map { it.name }.toTypedArray()) { _, which -> quoteLost(v, own[which], 0.0, "") }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Quotes a lost ticket with the discount and its reason, then shows the quote: Charge takes it
     * (with the slip reference for a card), Discount asks for one and quotes again.
     */
    fun quoteLost(v: Vehicle, m: PayMethod, discount: Double, reason: String) {
        work({ api.quoteLost(v.sessionId, m.code, discount, reason.ifBlank { null }) }, { q ->
            val input = activity.referenceBox()
            val b = AlertDialog.Builder(activity)
                .setTitle("Lost ticket — ${label(v)}")
                .setMessage("${q.text}${LostDiscount.line(prefs.currency, discount, reason)}\n\n" +
                    "Charge ${money(q.total)} (${m.name}). The exit barrier opens when the car reaches it.")
            if (m.isCard) b.setView(input)
            b.setPositiveButton("Charge",
                QuoteLostClickListener(input, this, v, q.total, m, discount, reason.ifBlank { null }))
                .setNeutralButton("Discount") { _, _ ->
                    LostDiscount.ask(activity, prefs.currency, q.before, QuoteLostAction(this, v, m))
                }
                .setNegativeButton("Cancel", null)
                .show()
        }, ::failed)
    }

    /** Shows and prints the receipt, then hands the screen back. */
    fun paid(r: Receipt) {
        AlertDialog.Builder(activity)
            .setTitle("Paid ${money(r.total)}")
            // The server's lines when present, otherwise a locally drawn preview.
            .setMessage(if (r.lines.isNotEmpty()) r.lines.joinToString("\n")
                        else Printer.preview(r, prefs.carPark, prefs.currency))
            .setPositiveButton("OK", null)
            .show()
        val where = where()
        val printing = if (where is Where.Handheld) PrintAction(where,
            if (r.lines.isNotEmpty()) Printer.fromLines(r.lines) else Printer.receipt(r, prefs.carPark, prefs.currency))
            else PrintNoop
        when (where) {
            null -> toast("Allow Bluetooth to print here. The payment IS recorded — do not take it again.")
            Where.Nowhere -> toast("No printer on this handheld. The receipt is on screen and the payment is recorded.")
            else -> work({ if (where == Where.Booth) api.boothPrint("receipt", r.paymentNumber, 0, false); printing() },
                { if (where == Where.Booth) toast("Paid. The receipt is printing at the booth.") },
                { e -> toast("${e.message ?: activity.explain(e)} The payment IS recorded — do not take it again.") })
        }
        onSettled()
    }

    /** The payment was refused: a price that moved meanwhile reloads the car, else the car shows again. */
    fun priceMoved(e: Exception, v: Vehicle) {
        if (signedOut(e)) return onSignedOut()
        toast(activity.explain(e))
        if ((e as? PosApi.PosError)?.body?.has("owed") == true) onChanged() else offer(v)
    }

    // A failed lost-ticket charge may still have gone through. Ask the server whether the
    // ticket was paid before the cashier tries again.
    fun lostChargeFailed(e: Exception, v: Vehicle) {
        if (signedOut(e)) return onSignedOut()
        work({ api.findVehicle(v.plate)?.paid }, { r ->
            // Only a receipt marked as a lost ticket counts as proof.
            if (r != null && r.lostTicket) {
                toast("This lost ticket WAS paid (${r.paymentNumber}). Do not take it again.")
                paid(r)
            } else {
                toast(activity.explain(e))
                onChanged()
            }
        }) { err ->
            toast("${activity.explain(e)} Could not check whether the payment went through - " +
                "look the car up again before taking any money.")
            if (signedOut(err)) onSignedOut() else onSettled()
        }
    }

    fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    // A signed-out error ends at the login; any other shows the server's words and offers the car again.
    private fun failed(e: Exception) {
        if (signedOut(e)) onSignedOut() else { toast(activity.explain(e)); onChanged() }
    }

    private fun signedOut(e: Exception) = with(activity) { e.isSignedOut() }

    private fun label(v: Vehicle) = v.plate.ifBlank { v.ticket }

    private fun money(x: Double) = "${prefs.currency} ${"%.2f".format(x)}"

    // Where the receipt prints, by the same rule as MainActivity.printDestination. Null means the
    // Bluetooth permission has just been asked for.
    private fun where(): Where? {
        if (prefs.printTo == Prefs.PRINT_BOOTH) return Where.Booth
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
            return null
        }
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: BluetoothAdapter.getDefaultAdapter()
        val own = try { Printer.findInternal(adapter) } catch (e: Exception) { null }
        return own?.let(Where::Handheld) ?: if (prefs.printTo == Prefs.PRINT_HANDHELD) Where.Nowhere else Where.Booth
    }

    // Runs the job on a background thread with the busy line showing, then reports the result or
    // the failure on the UI thread.
    internal fun <T> work(job: () -> T, ok: (T) -> Unit, fail: (Exception) -> Unit) {
        busy(true)
        Thread {
            try { job().also { result -> activity.runOnUiThread { busy(false); ok(result) } } }
            catch (e: Exception) { activity.runOnUiThread { busy(false); fail(e) } }
        }.start()
    }

    private fun busy(on: Boolean) {
        activity.findViewById<View>(R.id.busy)?.visibility = if (on) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Checks the boxes as they are now and keeps the dialog open on a bad value; otherwise pays
         * the discounted total, or the part with the rest left owed.
         */
        internal fun confirmPayClick(
            input: EditText, vehicle: Vehicle, settle: CarSettle, check: CheckBox, partBox: EditText,
            amount: Double, discountBox: EditText, dialog: AlertDialog, amountBox: EditText,
            method: PayMethod, view: View,
        ) {
            // 0.005 slack so the full total, entered to the cent, is accepted
            val discount = discountBox.text.toString().trim().ifEmpty { "0" }.toDoubleOrNull()
            if (discount == null || discount < 0.0) { discountBox.error = "Enter an amount, or leave it empty"; return }
            if (discount > amount + 0.005) { discountBox.error = "At most ${"%.2f".format(amount)}"; return }
            val due = amount - discount
            var partSent: Double? = null
            if (check.isChecked) {
                val part = partBox.text.toString().trim().toDoubleOrNull()
                if (part == null || part <= 0.0 || part > due - 0.005) {
                    partBox.error = "Less than ${"%.2f".format(due)}"; return
                }
                partSent = part
            }
            val now = partSent ?: due
            val received = amountBox.text.toString().trim()
            val given = received.toDoubleOrNull()
            if (received.isNotEmpty() && (given == null || given < now - 0.005)) {
                amountBox.error = "At least ${"%.2f".format(now)}"; return
            }
            view.isEnabled = false   // one tap, one payment
            dialog.dismiss()
            if (given != null && given > now + 0.005) settle.toast("Change ${settle.money(given - now)}")
            val call = PayCall(settle, vehicle, method, input.text.toString().trim().ifEmpty { null },
                discount, null, partSent)
            settle.work(call, ConfirmPaidAction(settle), ConfirmPriceMovedAction(settle, vehicle))
        }

        /** Recomputes the discounted total and the part preview from what the boxes hold now. */
        internal fun confirmPayRefresh(
            discountVal: TextView, settle: CarSettle, totalVal: TextView, partTick: CheckBox,
            partPreview: TextView, dim: Int, warn: Int, step: Double, discountBox: EditText,
            vehicle: Vehicle, partBox: EditText,
        ) {
            // Half a step of slack, so the full total entered to the cent is accepted.
            val d = discountBox.text.toString().trim().ifEmpty { "0" }.toDoubleOrNull()
            val badDiscount = d == null || d < 0.0 || d > vehicle.total + step / 2
            val due = if (d == null || badDiscount) vehicle.total else vehicle.total - d
            discountVal.text = when {
                badDiscount -> "Discount: at most ${settle.money(vehicle.total)}"
                d == 0.0 -> ""
                else -> "Discount ${settle.money(vehicle.total - due)}"
            }
            discountVal.setTextColor(if (badDiscount) warn else dim)
            totalVal.text = "To pay ${settle.money(due)}"

            val shown = if (partTick.isChecked) View.VISIBLE else View.GONE
            partBox.visibility = shown
            partPreview.visibility = shown
            val p = partBox.text.toString().trim().toDoubleOrNull()
            val goodPart = p != null && p > 0.0 && p < due - step / 2
            partPreview.text = if (p != null && goodPart)
                "Paid now ${settle.money(p)} \u00b7 still owed ${settle.money(due - p)}"
                else "A part is less than ${settle.money(due)}"
            partPreview.setTextColor(if (goodPart) dim else warn)
        }
    }
}

/** Charges the quoted lost-ticket total, with the slip reference typed in input. */
internal fun quoteLostClick(
    input: EditText, settle: CarSettle, vehicle: Vehicle, total: Double, method: PayMethod,
    discount: Double, reason: String?, dialog: DialogInterface, which: Int,
) {
    if (which != DialogInterface.BUTTON_POSITIVE) return
    dialog.dismiss()
    settle.work(
        LostChargeCall(settle, vehicle, total, method, input.text.toString().trim().ifEmpty { null }, discount, reason),
        LostPaidAction(settle), LostChargeFailedAction(settle, vehicle))
}
