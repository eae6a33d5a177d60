/*
 * Handles one car at the exit: validating it, taking a cash or card payment, letting it out free,
 * and quoting a lost ticket. The current car lives in `vehicle`, with `lastReceipt` beside it, and
 * every action reads `vehicle` first and does nothing when it is null. When `api` is null, an
 * action goes to the login instead. Network actions hide their own button, call busy(true), and
 * pass a job with ok and fail callbacks to work. A signed-out failure leads to the login, and
 * other failures show or reload the car. Payment runs choosePay, then confirmPay, then pay, unless
 * discounts or partial payments send it through CarSettle.
 */
package org.lorvitix.parksute.pda

import android.text.InputFilter
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.lorvitix.parksute.pda.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var ui: ActivityMainBinding
    lateinit var prefs: Prefs
    private var api: PosApi? = null
    private lateinit var scanner: ScanCapture

    private var vehicle: PosApi.Vehicle? = null
    private var lastReceipt: PosApi.Receipt? = null

    // ---- The car on the ground -----------------------------------------------------------

    private fun validate(v: PosApi.Vehicle, reason: String, remove: Boolean) {
        val c = api ?: return showLogin()
        // On failure the car that was passed in is shown again, not a reloaded copy; on success
        // the job's result is split into the server's message and the fresh car.
        ui.btnValidate.visibility = View.GONE
        busy(true)
        work(
            job = { validateJob(c, v, reason, remove) },
            ok = { (said, fresh) ->
                showVehicle(fresh)
                message(said, false)
            },
            fail = { e ->
                message(explain(e), true)
                if (isSignedOut(e)) showLogin() else showVehicle(v)
            },
        )
    }

    private fun note(text: String) {
        ui.txtVehicleNote.text = text
        ui.txtVehicleNote.visibility = View.VISIBLE
    }

    /**
     * Drops all state for the car and returns focus to an empty scan field with the scanner reset,
     * so the next car can be scanned at once.
     */
    private fun clearVehicle() {
        vehicle = null
        lastReceipt = null
        ui.cardVehicle.visibility = View.GONE
        ui.cardReceipt.visibility = View.GONE
        ui.txtVehicleNote.visibility = View.GONE
        ui.edScan.setText("")
        ui.edScan.requestFocus()
        scanner.reset()
        hideMessage()
    }

    // ---- Payment ---------------------------------------------------------------------------

    /**
     * Takes a cash or card payment for the current car. With one method of the kind it goes
     * straight to the confirmation; with several, the operator picks one first.
     */
    private fun choosePay(card: Boolean) {
        val v = vehicle ?: return

        // When a discount or a partial payment is allowed, the settlement goes through CarSettle.
        if (v.discountAllowed || v.partialAllowed) {
            // CarSettle takes over the whole settlement and calls clearVehicle when it finishes;
            // the return below stops the method-list path from also running.
            val c = api ?: return showLogin()
            CarSettle(
                activity = this, api = c, prefs = prefs,
                onSettled = { clearVehicle() },
                onSignedOut = { showLogin() },
            ).run(
                sessionId = v.sessionId,
                plate = v.plate.ifBlank { v.ticket },
                kind = if (card) "card" else "cash",
            )
            return
        }

        // Keeps only methods of the chosen kind; with methods Cash, Visa and Amex and card true,
        // the dialog lists Visa and Amex, while no match returns silently.
        val own = v.methods.filter { it.isCard == card }
        when (own.size) {
            0 -> return
            1 -> confirmPay(own[0])
            else -> AlertDialog.Builder(this)
                .setTitle(if (card) "Which card payment?" else "Which cash payment?")
                .setItems(own.map { it.name }.toTypedArray()) { _, which -> confirmPay(own[which]) }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun confirmPay(m: PosApi.PayMethod) {
        val v = vehicle ?: return
        val method = m.code

        // For example, currency "EUR" and a total of 12.5 give "EUR 12.50".
        val money = "${prefs.currency} ${"%.2f".format(v.total)}"
        // The name is appended only when it adds something: a card method named "card" gives
        // nothing, while one named "Visa" gives " (Visa)".
        val named = if (m.name.equals(if (m.isCard) "Card" else "Cash", ignoreCase = true)) ""
            else " (${m.name})"
        val body = if (m.isCard) "Card payment of $money taken$named?"
                   else "Collect $money in cash$named."
        // The 0.005 threshold keeps sub-cent leftovers from producing an earlier-balance line that
        // would read 0.00.
        val owedNote = if (v.priorBalance > 0.005)
            "\n\nThis visit ${"%.2f".format(v.thisVisit)} + earlier unpaid visits " +
            "${"%.2f".format(v.priorBalance)}." else ""

        // Only card payments take a slip reference.
        val ref = if (m.isCard) referenceBox() else null

        val b = AlertDialog.Builder(this)
            .setTitle("${v.plate.ifBlank { v.ticket }} — $money")
            .setMessage("$body$owedNote\n\nThe exit barrier opens when the car reaches it.")
        if (ref != null) b.setView(ref)
        // With no box the reference is empty; otherwise the typed text is trimmed before it is
        // sent.
        b.setPositiveButton(if (m.isCard) "Card paid" else "Cash collected") { _, _ ->
            pay(method, ref?.text?.toString()?.trim().orEmpty())
        }.setNegativeButton("Cancel", null).show()
    }

    /**
     * Used when nothing is owed; the car leaves without any payment method.
     */
    private fun confirmRelease() {
        val v = vehicle ?: return
        AlertDialog.Builder(this)
            .setTitle("Let ${v.plate.ifBlank { v.ticket }} out free?")
            .setMessage("Nothing is owed. The record is closed with your name.\n\n" +
                "The exit barrier opens when the car reaches it.")
            .setPositiveButton("Let out") { _, _ -> release() }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * The optional slip-reference box.
     */
    fun referenceBox(): EditText = EditText(this).apply {
        // Single-line box placed inside the card confirmation dialog.
        hint = "Card slip / approval no. (optional)"
        setSingleLine(true)
        // At most 40 characters.
        filters = arrayOf(InputFilter.LengthFilter(40))
    }

    /**
     * Both payment buttons are hidden while the request runs, and loadShift runs whether it
     * succeeds or fails.
     */
    private fun pay(method: String, reference: String = "") {
        val v = vehicle ?: return
        val c = api ?: return showLogin()
        ui.btnPayCash.visibility = View.GONE; ui.btnPayCard.visibility = View.GONE
        busy(true)
        work(
            job = { payJob(c, v, method, reference) },
            ok = { r ->
                showReceipt(r)
                message("Paid. The exit barrier opens when the car reaches it.", false)
                loadShift()
            },
            fail = { e ->
                message(explain(e), true)
                loadShift()
                when {
                    // The signed-out case is checked first, so it wins over an error body that
                    // also carries "owed".
                    isSignedOut(e) -> showLogin()
                    // An error body carrying "owed": reload the car instead of showing the old one.
                    (e as? PosApi.PosError)?.body?.has("owed") == true -> refresh(v)
                    else -> showVehicle(v)
                }
            },
        )
    }

    /** Reloads the car and shows it; on failure the car is cleared. */
    private fun refresh(v: PosApi.Vehicle) {
        // Reloads with an empty reason; if the reload fails, the car is cleared instead of showing
        // stale data.
        val c = api ?: return showLogin()
        work(
            job = { c.validate(v.sessionId, v.plate, "") },
            ok = { showVehicle(it) },
            fail = { e -> message(explain(e), true); clearVehicle() },
        )
    }

    /**
     * A successful release clears the car and echoes the plate and reason returned; a failure
     * reloads the car so its current state is shown.
     */
    private fun release() {
        val v = vehicle ?: return
        val c = api ?: return showLogin()
        ui.btnRelease.visibility = View.GONE
        busy(true)
        work(
            job = { releaseJob(c, v) },
            ok = { r ->
                clearVehicle()
                message("Let out ${r.plate} — ${r.reason}. " +
                    "The exit barrier opens when the car reaches it.", false)
            },
            fail = { e ->
                message(explain(e), true)
                if (isSignedOut(e)) showLogin() else refresh(v)
            },
        )
    }

    // ---- The missing ticket ----------------------------------------------------------------

    /**
     * Asks how a lost ticket is paid, then quotes it.
     */
    private fun askLost() {
        val v = vehicle ?: return

        // When the till lists no methods of its own, a single cash method is used, so the quote
        // starts at once without a dialog. The empty list below is reached only when the till
        // lists methods and that list is empty.
        val cash = if (v.tillListsMethods) v.methods else
            listOf(PosApi.PayMethod("Cash", "Cash", isCard = false))
        if (cash.isEmpty()) {
            message("No cash or card payment is switched on in Parksute Settings. " +
                "Take the payment at the main computer.", true)
            return
        }

        if (cash.size == 1) quoteLost(v, cash[0])
        else AlertDialog.Builder(this)
            .setTitle("Lost ticket — paid how?")
            .setItems(cash.map { it.name }.toTypedArray()) { _, which -> quoteLost(v, cash[which]) }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Quotes a lost ticket; `discount` and `reason` are sent along with the quote.
     */
    fun quoteLost(v: PosApi.Vehicle, m: PosApi.PayMethod, discount: Double = 0.0, reason: String = "") {
        // Discount and reason default to 0.0 and "" when askLost calls this; the same values go to
        // quoteLostOk, which builds the success callback.
        val c = api ?: return showLogin()
        busy(true)
        work(
            job = { quoteLostJob(c, v, m, discount, reason) },
            ok = quoteLostOk(this, m, v, discount, reason),
            fail = { e ->
                message(explain(e), true)
                if (isSignedOut(e)) showLogin()
            },
        )
    }

}
