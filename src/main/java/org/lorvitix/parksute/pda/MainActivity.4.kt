/*
 * Drives the hand-held's operator session. signIn builds a PosApi client from the stored prefs,
 * and only a successful login stores it in api. showWork then opens the work pane and loads gates,
 * entry lanes, shift and logo. Most actions start from api: when it is null, or a call reports the
 * operator is signed out, the flow falls back to showLogin, which clears the password, scan field,
 * vehicle and receipt. The latest ShiftInfo is kept in shiftInfo so one button can either start or
 * end a shift, and both shift dialogs reload the shift after the server call succeeds.
 */
package org.lorvitix.parksute.pda

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.lorvitix.parksute.pda.databinding.ActivityMainBinding

/**
 * Operator console for the hand-held: a sign-in screen, then the work screen with scanning,
 * entry lanes and the operator's own shift.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var ui: ActivityMainBinding
    private lateinit var prefs: Prefs
    private lateinit var scanner: ScanCapture

    /**
     * Null while signed out; every server action reads it first and stops, or returns to sign-in,
     * when it is null.
     */
    private var api: PosApi? = null
    private var entryLaneId: Int = 0
    private var vehicle: PosApi.Vehicle? = null
    private var lastReceipt: PosApi.Receipt? = null
    /**
     * Set only by showShift, so shiftButton does nothing until loadShift has succeeded once.
     */
    private var shiftInfo: PosApi.ShiftInfo? = null

    /** Return the shared device to a clean operator sign-in: reference and prices never linger. */
    private fun showLogin() {
        pane(ui.paneLogin)
        ui.txtHeader.text = prefs.carPark.ifBlank { "Parksute" }
        ui.txtSubHeader.text = "Sign in with your Parksute username and password."
        ui.edPass.setText("")
        vehicle = null
        lastReceipt = null
        ui.cardVehicle.visibility = View.GONE
        ui.cardReceipt.visibility = View.GONE
        ui.txtVehicleNote.visibility = View.GONE
        ui.edScan.setText("")
    }

    /** Sign in with a Parksute username + password, then land on the work screen. */
    private fun signIn() {
        val username = ui.edUser.text.toString().trim()
        val password = ui.edPass.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            message("Enter your username and password.", true); return
        }
        busy(true)
        // A new client is built for each attempt and stored in api only in the success callback,
        // so a failed login leaves api unchanged.
        val client = PosApi(prefs.serverUrl, prefs.deviceToken, prefs.deviceId).apply {
            paperColumns = prefs.paperColumns
        }
        work({
            client.login(username, password)
        }, { name ->
            api = client
            ui.edPass.setText("") // the password never lingers in this field
            showWork(name)
        }, { e -> message(explain(e), true) })
    }

    private fun signOut() {
        // The client is captured as a, so the logout call still has its client after api is set to
        // null on the next line.
        api?.let { a -> thread { a.logout() } } // end the server session (best-effort)
        api = null; entryLaneId = 0
        clearVehicle()
        showLogin()
    }

    private fun showWork(operatorName: String) {
        pane(ui.paneWork)
        ui.txtHeader.text = prefs.carPark.ifBlank { "Parksute" }
        ui.txtSubHeader.text = operatorName
        ui.edScan.setText("")
        ui.edScan.requestFocus()
        scanner.reset()
        loadGates()
        loadEntryLanes()
        loadShift()
        loadLogo()
    }

    /** Pull this car park's receipt logo so tickets print with it. Best-effort. */
    private fun loadLogo() {
        val a = api ?: return
        thread {
            try {
                val b64 = a.logo()
                runOnUiThread {
                    // A null logo is stored as an empty string in prefs, while Printer.logo
                    // receives the value as returned, null included; both are set inside
                    // runOnUiThread.
                    prefs.logo = b64 ?: ""
                    Printer.logo = b64
                }
            } catch (_: Exception) { /* logo is optional */ }
        }
    }

    // ---- shift --------------------------------------------------------------------

    private fun loadShift() {
        val a = api ?: return
        work({
            a.shift()
        }, { s ->
            showShift(s)
        }, { e ->
            if (isSignedOut(e)) showLogin()
            else ui.cardShift.visibility = View.GONE
        })
    }

    /** Shift card: start / take no money, or your own open shift and what it holds. */
    private fun showShift(s: PosApi.ShiftInfo) {
        shiftInfo = s
        // The renew button is set before the known check, so it updates even when the shift card
        // is hidden.
        ui.btnRenew.visibility = if (s.renew) View.VISIBLE else View.GONE
        if (!s.known) { ui.cardShift.visibility = View.GONE; return }

        ui.cardShift.visibility = View.VISIBLE
        val c = prefs.currency
        if (s.open) {
            // Takes the five characters at indexes 11 to 15; a value shorter than 16 characters
            // gives an empty string, and the " since" part is left out.
            val since = s.since.takeIf { it.length >= 16 }?.substring(11, 16).orEmpty()
            ui.txtShift.text = "Shift ${s.code}" +
                    (if (since.isNotEmpty()) " since $since" else "") + System.lineSeparator() +
                    "Cash $c ${"%.2f".format(s.cash)} " +
                    "\u00b7 Card $c ${"%.2f".format(s.card)}"
            ui.btnShift.text = "End shift"
            ui.btnShift.visibility = View.VISIBLE
        } else if (s.canStart) {
            ui.txtShift.text = if (s.supervisor) "No shift of your own. Start one to keep your own drawer."
                               else "No shift open. Start your shift before taking money."
            ui.btnShift.text = "Start shift"
            ui.btnShift.visibility = View.VISIBLE
        } else {
            // The server's blockedBy text is shown when present; otherwise a generic line is used,
            // and the button is hidden.
            this.ui.txtShift.text = s.blockedBy ?: "A shift cannot be started now."
            ui.btnShift.visibility = View.GONE
        }
    }

    private fun shiftButton() {
        val s = shiftInfo ?: return
        if (s.open) askEndShift(s) else askStartShift()
    }

    /** A numeric entry box for the opening float and the counted cash. */
    private fun moneyField(hint: String, start: String = ""): EditText =
        EditText(this).apply {
            this.hint = hint; setText(start)
            // The keyboard offers digits and a decimal point but no sign; the value is still
            // checked when the button is pressed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            isSingleLine = true
        }

    /** Ask for the opening float, then open the operator's own shift. */
    private fun askStartShift() {
        val input = moneyField("Opening float (cash in hand)", "0")
        AlertDialog.Builder(this)
            .setTitle("Start your shift?")
            .setMessage("Money you take on this handheld goes into your own shift. Enter the cash you start with.")
            .setView(input)
            .setPositiveButton("Start shift") { _, _ ->
                val opening = input.text.toString().trim().toDoubleOrNull()
                if (opening == null || opening < 0) {
                    message("Enter the opening float, or 0.", true); return@setPositiveButton
                }
                // api may have been cleared while the dialog was open, so it is read again here
                // rather than earlier.
                val a = api ?: run { showLogin(); return@setPositiveButton }
                busy(true)
                // On success the shift is reloaded so the card switches to the open shift and its
                // totals.
                work({ a.startShift(opening) },
                    { message("Shift started.", false); loadShift() },
                    { e -> if (isSignedOut(e)) showLogin() else message(explain(e), true) })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Show the shift totals, ask for the counted cash, then end the shift. */
    private fun askEndShift(s: PosApi.ShiftInfo) {
        val c = prefs.currency
        val count = moneyField("Cash collected, counted ($c)")
        val reason = EditText(this).apply {
            hint = "Reason, if it differs"; isSingleLine = true
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is in pixels: 48 on the left and right, 8 on top.
            setPadding(48, 8, 48, 0)
            addView(count); addView(reason)
        }
        AlertDialog.Builder(this)
            .setTitle("End shift ${s.code}?")
            .setMessage("Cash collected (Parksute total): $c ${"%.2f".format(s.cash)}\n" +
                    "Card: $c ${"%.2f".format(s.card)}\n" +
                    "Opening float: $c ${"%.2f".format(s.openingBalance)} (not counted here)\n\n" +
                    "Count the cash you collected.")
            .setView(box)
            .setPositiveButton("End shift") { _, _ ->
                val counted = count.text.toString().trim().toDoubleOrNull()
                if (counted == null || counted < 0) {
                    message("Count the cash you collected and enter it.", true)
                    return@setPositiveButton
                }
                val a = api ?: run { showLogin(); return@setPositiveButton }
                busy(true)
                // The reason is trimmed and sent even when empty.
                work({ a.endShift(counted, reason.text.toString().trim()) },
                    { summary -> message("Shift ended ($c): $summary", false); loadShift() },
                    { e -> if (isSignedOut(e)) showLogin() else message(explain(e), true) })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

}
