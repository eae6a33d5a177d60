/*
 * Takes payment for a lost parking ticket, shows the resulting receipt and prints it either at the
 * booth or on the handheld's own Bluetooth printer. Every server and printer call goes through
 * work, which runs it on a background thread and returns the result or failure to the UI thread
 * with the busy indicator turned off. When a charge fails for any reason other than sign-in,
 * recoverLostCharge looks the car up again to learn whether the payment was recorded anyway.
 * showReceipt is the single point where a charge ends: it drops the current vehicle, keeps the
 * receipt and starts printing. When api is null, charging routes to the login screen instead.
 */
package org.lorvitix.parksute.pda

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.lorvitix.parksute.pda.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var ui: ActivityMainBinding
    internal lateinit var prefs: Prefs
    /**
     * Null means there is no server client, so chargeLost and recoverLostCharge show the login
     * screen instead of calling out.
     */
    private var api: PosApi? = null

    private var vehicle: PosApi.Vehicle? = null
    private var lastReceipt: PosApi.Receipt? = null

    // ---- money -------------------------------------------------------------------------

    internal fun chargeLost(
        v: PosApi.Vehicle, total: Double, m: PosApi.PayMethod, reference: String = "",
        discount: Double = 0.0, reason: String = "",
    ) {
        val client = api ?: return showLogin()
        // The lost-ticket button is hidden before the background call starts, so the cashier
        // cannot submit a second charge while the first is in flight.
        ui.btnLost.visibility = View.GONE
        busy(true)
        work(
            {
                // Blank reference and reason strings are sent as null, so an empty text field
                // never reaches the server as an empty value.
                client.payLostTicket(
                    v.id, total, m, reference = reference.ifBlank { null },
                    discount = discount, discountReason = reason.ifBlank { null },
                )
            },
            {
                showReceipt(it)
                message("Paid. The exit barrier opens when the car reaches it.", warn = false)
                loadShift()
            },
        ) {
            message(explain(it), warn = true)
            // A sign-in error means the session is gone. Any other error may have come after the
            // server recorded the payment, so the car is checked again rather than simply offered
            // for retry.
            if (it.isSignedOut()) showLogin() else {
                recoverLostCharge(v, it)
            }
        }
    }

    // A failed lost-ticket charge may still have gone through. Ask the server whether the
    // ticket was paid before the cashier tries again.
    private fun recoverLostCharge(v: PosApi.Vehicle, first: Exception) {
        val client = api ?: return showLogin()
        busy(true)
        work(
            {
                // The result is the paid receipt on the vehicle found by plate. If there is no
                // vehicle or no payment, the result is null, and both cases take the not-paid
                // branch.
                client.findVehicle(v.plate)?.paid
            },
            {
                // Only a receipt marked as a lost ticket counts as proof. A different payment on
                // the same plate still leads to refresh, so the cashier can retry.
                if (it != null && it.lostTicket) {
                    showReceipt(it)
                    message("This lost ticket WAS paid (${it.paymentNumber}). Do not " +
                            "take it again. The exit barrier opens when the car reaches it.",
                            warn = false)
                    loadShift()
                } else {
                    message(explain(first), warn = true)
                    refresh(v)
                }
            },
        ) {
            // If even the check fails, the vehicle is cleared so that no stale charge screen
            // invites a second payment.
            if (it.isSignedOut()) showLogin() else clearVehicle()
            message("${explain(first)} Could not check whether the payment went through - " +
                    "look the car up again before taking any money.", warn = true)
        }
    }

    private fun showReceipt(r: PosApi.Receipt) {
        lastReceipt = r
        // Clearing vehicle ends the charge, so the same car cannot be charged again from this
        // screen.
        vehicle = null
        ui.cardVehicle.visibility = View.GONE
        ui.cardReceipt.visibility = View.VISIBLE
        // The total is formatted to two decimals, so 12.5 shows as 12.50 after the currency.
        ui.txtPaidHeadline.text = "Paid ${prefs.currency} ${"%.2f".format(r.total)}"
        // Show the receipt lines the server sent; without any, draw a preview locally.
        ui.txtReceipt.text = if (r.lines.isNotEmpty()) r.lines.joinToString("\n")
                             else Printer.preview(r, prefs.carPark, prefs.currency)

        // Printing starts as soon as the receipt is on screen, so the cashier does not need a
        // separate tap.
        printReceipt(r)
    }

    // ---- printing: the handheld's own, or the booth's ---------------------------------
    //
    // The receipt is already paid when it reaches this screen, so every failure message
    // tells the cashier not to take the money again.

    // On Android 12 and later, asks for BLUETOOTH_CONNECT when it is missing and reports
    // that Bluetooth cannot be used yet.
    private fun bluetoothReady(): Boolean {
        // The runtime permission exists only from API 31. On older versions the check is skipped
        // and Bluetooth counts as ready.
        if (Build.VERSION.SDK_INT >= 31 &&
            ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The request's result is not awaited here. The caller reports the failure, and the
            // cashier taps Print again once the permission is granted.
            ActivityCompat.requestPermissions(this, arrayOf("android.permission.BLUETOOTH_CONNECT"), 1)
            return false
        }
        return true
    }

    /**
     * Uses the BluetoothManager's adapter and falls back to the default adapter when that service
     * is missing. Either can be null on a device without Bluetooth.
     */
    private fun bluetoothAdapter() =
        (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: BluetoothAdapter.getDefaultAdapter()

    // Where this handheld's receipt goes. Null means the Bluetooth permission has not been
    // granted yet and has just been requested.
    private fun printDestination(): Where? {
        // A booth setting skips Bluetooth entirely, so no permission is requested.
        if (prefs.printTo == "booth") return Where.Booth
        if (!bluetoothReady()) return null
        // Any exception while looking for the internal printer is treated as having no printer.
        val own = try { Printer.findInternal(bluetoothAdapter()) } catch (e: Exception) { null }
        // Without a handheld printer, the setting "handheld" gives Nowhere, while any other
        // setting value falls back to the booth.
        return own?.let(Where::Handheld) ?: if (prefs.printTo == "handheld") Where.Nowhere else Where.Booth
    }

    // Asks the booth to print for a recorded payment.
    private fun boothPrint(kind: String, paymentNumber: String, sessionId: Long,
                           copy: Boolean, done: String, failed: String) {
        // Without a client the booth cannot be asked, so the failure text is shown at once.
        val client = api ?: return message(failed, warn = true)
        work(
            { client.boothPrint(kind, paymentNumber, sessionId, isCopy = copy) },
            { message(done, warn = false) },
        ) { message("${explain(it)} $failed", warn = true) }
    }

    private fun printReceipt(r: PosApi.Receipt, copy: Boolean = false) {
        when (val where = printDestination()) {
            null -> { message("Allow Bluetooth, then tap Print again.", warn = true); return }
            // The receipt is identified by its payment number, and the session id is passed as 0.
            Where.Booth -> { boothPrint(
                "receipt", r.paymentNumber, 0, copy,
                done = if (copy) "A copy of the receipt is printing at the booth (marked DUPLICATE COPY)."
                       else "Paid. The receipt is printing at the booth. The exit barrier opens when the car reaches it.",
                failed = "The payment IS recorded - do not take it again.",
            ); return }
            is Where.Handheld -> {
                // This makes the same choice as the on-screen text: the server's lines when
                // present, otherwise a locally built receipt. That way the paper matches the
                // display.
                val bytes = if (r.lines.isNotEmpty()) {
                    Printer.fromLines(r.lines)
                } else {
                    Printer.receipt(r, prefs.carPark, prefs.currency)
                }
                // A successful handheld print hides the message line. A failure keeps the
                // printer's own message and adds the warning not to charge again.
                work({ Printer.print(where.device, bytes) },
                     { hideMessage() },
                     { message("${it.message} The payment IS recorded — do not take it again.", warn = true) })
            }
            Where.Nowhere -> message("No printer on this handheld. The receipt is on screen and the payment is recorded.", warn = true)
        }
    }

    // Runs the job on a background thread, then hides the busy indicator and reports the
    // result or the failure on the UI thread.
    private fun <T> work(job: () -> T, ok: (T) -> Unit, fail: (Exception) -> Unit) {
        // busy(false) runs before the callback, so a callback that starts new work, such as
        // recoverLostCharge, can turn the indicator back on. Callbacks run whenever the job
        // finishes, even if the screen has changed since.
        Thread {
            try { run { job() }.also { result -> runOnUiThread { busy(false); ok(result) } } }
            catch (e: Exception) { runOnUiThread { busy(false); fail(e) } }
        }.start()
    }

    private fun pane(show: View) {
        // Exactly one pane is visible, chosen by identity comparison with the view passed in.
        ui.paneSetup.visibility = if (show === ui.paneSetup) View.VISIBLE else View.GONE
        ui.paneLogin.visibility = if (show === ui.paneLogin) View.VISIBLE else View.GONE
        ui.paneWork.visibility = if (show === ui.paneWork) View.VISIBLE else View.GONE
        // Switching panes always clears any message.
        hideMessage()
    }

    private fun busy(on: Boolean) {
        ui.busy.visibility = if (on) View.VISIBLE else View.GONE
    }

    internal fun message(text: String, warn: Boolean) {
        ui.txtMessage.text = text
        // Warnings use R.color.bad and confirmations use R.color.good.
        ui.txtMessage.setTextColor(
            androidx.core.content.ContextCompat.getColor(
                this, if (warn) R.color.bad else R.color.good
            )
        )
        ui.txtMessage.visibility = View.VISIBLE
    }

    private fun hideMessage() {
        ui.txtMessage.visibility = View.GONE
    }

    /**
     * Only a PosError of kind SIGN_IN counts. Network failures and other exceptions do not send
     * the cashier to login.
     */
    internal fun Exception.isSignedOut(): Boolean =
        this is PosApi.PosError && kind == PosApi.PosError.Kind.SIGN_IN

    // Text for the cashier: the server's own message for a PosError, a generic one otherwise.
    internal fun explain(e: Exception): String =
        if (e is PosApi.PosError) e.message ?: "That did not work." else "That did not work. Try again."

    /**
     * For example, 45 gives "45 min", 120 gives "2 h", and 135 gives "2 h 15 min". Negative values
     * fall into the first branch.
     */
    private fun humanDuration(minutes: Int): String = when {
        minutes < 60 -> "$minutes min"
        minutes % 60 == 0 -> "${minutes / 60} h"
        else -> "${minutes / 60} h ${minutes % 60} min"
    }

    private data class GateChoice(val side: String, val laneId: Int, val name: String)

    // Where a receipt prints: at the booth, on this handheld's own Bluetooth printer, or nowhere.
    private sealed class Where {
        object Booth : Where()
        /**
         * Carries the found device so that printReceipt can send the receipt bytes straight to it.
         */
        class Handheld(val device: BluetoothDevice) : Where()
        object Nowhere : Where()
    }
}
