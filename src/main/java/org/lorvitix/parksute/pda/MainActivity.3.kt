/*
 * Runs the handheld's main screen, which has a first-run setup pane and a work pane where scans
 * and lookups happen. Each onResume first consumes the hand-offs left by LiveActivity and
 * RenewActivity in their shared static state: the signedOut flags, a picked car, and a finished
 * renewal. It then starts HardwareScan and WaitWatch, and onPause stops both. While the work pane
 * shows, key-downs are offered to ScanCapture before normal handling. The setup pane loads its
 * fields from Prefs, and saveSetup writes them back, then pings the server before moving on to
 * sign-in.
 */
package org.lorvitix.parksute.pda

import android.Manifest
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.lorvitix.parksute.pda.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var ui: ActivityMainBinding
    private lateinit var prefs: Prefs

    /**
     * Null means there is no server session, and the checks below then skip pick handling, shift
     * refresh and opening the Live screen.
     */
    private var api: PosApi? = null

    // The scan wedge (see ScanCapture): each key-down goes to it first so it can assemble the scan.
    private lateinit var scanner: ScanCapture

    override fun onResume() {
        super.onResume()
        // Signed out on the Live or Renew screen: force a fresh sign-in here.
        if (LiveActivity.signedOut || RenewActivity.signedOut) {
            // Both flags are cleared before showing the login, so the next resume does not force
            // another sign-in.
            LiveActivity.signedOut = false
            RenewActivity.signedOut = false
            showLogin()
            message("Signed out — Parksute on the main computer was restarted. Sign in again.", true)
            return
        }
        // A car picked on the Live screen → it lands in the scanner pane and its action runs.
        LiveActivity.takePick()?.let { pick ->
            if (api != null && ui.paneWork.visibility == View.VISIBLE) {
                ui.edScan.setText(pick.plate)
                // A session id wins over the plate; with no session id, a blank plate only gets a
                // message, and otherwise the plate is looked up with its side.
                when {
                    pick.sessionId != null -> lookupPicked(pick.sessionId, pick.plate, pick.action)
                    pick.plate.isBlank()   -> message("No plate was read for that car: scan its ticket or type the plate.", true)
                    else                   -> lookup(pick.plate, pick.side)
                }
            }
        }
        // A renewal finished on its own screen: show its receipt here and refresh the shift.
        RenewActivity.takeDone()?.let { done ->
            done.renewed.receipt?.let { r ->
                showReceipt(r)
                // "%.2f" gives two decimals, so a total of 12.5 shows as 12.50 after the currency.
                ui.txtPaidHeadline.text = "Renewed ${prefs.currency} ${"%.2f".format(r.total)}"
            }
            message(done.text, false)
            // The shift reloads whether or not the renewal carried a receipt.
            loadShift()
        } ?: run {
            // No renewal to report: refresh the counters if the work pane is showing.
            if (api != null && ui.paneWork.visibility == View.VISIBLE) loadShift()
        }
        // Take the hardware scan key and listen for waiting cars. Tapping an alert opens the Live screen.
        HardwareScan.start(this) { barcode -> runOnUiThread { onBarcode(barcode) } }
        // The first lambda hands WaitWatch the api only while the work pane is visible, and null
        // otherwise; the second opens the Live screen for the saved car park and currency.
        WaitWatch.start(
            this,
            { api?.takeIf { ui.paneWork.visibility == View.VISIBLE } },
            { api?.let { LiveActivity.open(this, it, prefs.carPark, prefs.currency) } },
        )
    }

    override fun onPause() {
        // Both are stopped before super.onPause, so neither keeps listening while the activity is
        // in the background.
        WaitWatch.stop()
        HardwareScan.stop(this)
        super.onPause()
    }

    // The physical scanner acts as a keyboard, so its key-downs go to ScanCapture first.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-downs are offered, and only while the vehicle card is hidden, so keys pressed
        // with the card open and all key-ups take normal handling.
        if (event.action == KeyEvent.ACTION_DOWN &&
            ui.paneWork.visibility == View.VISIBLE &&
            ui.cardVehicle.visibility != View.VISIBLE &&
            scanner.onKeyDown(event.keyCode, event)) {
            return true   // consumed by the scan wedge
        }
        return super.dispatchKeyEvent(event)
    }

    // ── Setup (first run) ────────────────────────────────────────────────────

    private fun showSetup() {
        pane(ui.paneSetup)
        ui.txtHeader.text = "Set up this handheld"
        ui.txtSubHeader.text = "v2.35  ·  both values come from the main computer: Settings → Handheld Terminals."
        ui.edServer.setText(prefs.serverUrl)
        ui.edToken.setText("")
        // The field is never filled with the saved token; the hint says whether one is saved and how.
        ui.edToken.hint = when {
            prefs.deviceToken.isBlank() -> "from Settings → Handheld Terminals"
            // A positive deviceId is only saved from a parsed pairing string, so it marks a signed
            // pairing.
            prefs.deviceId > 0          -> "Paired as handheld #${prefs.deviceId} (signed) · empty keeps it"
            else                        -> "Saved older token (not signed) · empty keeps it"
        }
        // Paper width: 48 columns or more is the 80 mm roll, otherwise 58 mm.
        (if (prefs.paperColumns >= 48) ui.rb80 else ui.rb58).isChecked = true
        // Where the receipt prints: this handheld, the booth, or auto.
        when (prefs.printTo) {
            "handheld" -> ui.rbPrintHandheld.isChecked = true
            "booth"    -> ui.rbPrintBooth.isChecked = true
            else       -> ui.rbPrintAuto.isChecked = true
        }
        ui.txtDevices.text = detectedHardware()
    }

    /**
     * A plain reading of the printer and NFC/RFID reader in this handheld, for the setup screen.
     */
    private fun detectedHardware(): String {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31; below that, describe may
        // always check.
        val canAsk = Build.VERSION.SDK_INT < 31 ||     // below 12 there is no runtime permission for it
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        val bt = try {
            // Any exception becomes fixed text, so the setup screen still fills in.
            Printer.describe(bluetoothAdapter(), canAsk)
        } catch (_: Exception) {
            "Printer: could not check"
        }
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val nfc = when {
            nfcAdapter == null -> "NFC/RFID reader: none on this handheld"
            !nfcAdapter.isEnabled -> "NFC/RFID reader: found, switched OFF in Android settings"
            else -> "NFC/RFID reader: found, on"
        }
        return "Auto = this handheld's printer if it has one, otherwise the booth printer.\n$bt\n$nfc"
    }

    private fun saveSetup() {
        val server = ui.edServer.text.toString().trim()
        val tokenInput = ui.edToken.text.toString().trim()

        // parsePairing yields the id and the token; if it yields null, the raw input itself is
        // used as the token.
        val pairing = tokenInput.takeIf { it.isNotEmpty() }?.let(HandheldSign::parsePairing)
        // An empty field keeps the saved token, so editing only the address does not require
        // re-pairing.
        val token = pairing?.second ?: tokenInput.ifEmpty { prefs.deviceToken.trim() }
        if (server.isEmpty() || token.isEmpty()) {
            message("Enter both the address and the pairing code.", true)
            return
        }
        prefs.serverUrl = server
        // Never persist a pairing string: store the bare token plus the id it carried.
        if (tokenInput.isNotEmpty()) {
            prefs.deviceToken = token
            prefs.deviceId = pairing?.first ?: 0
        }
        ui.edToken.setText("")
        // Report the paper width we are drawing receipts for.
        prefs.paperColumns = if (ui.rb80.isChecked) 48 else 32
        Printer.setCols(prefs.paperColumns)
        prefs.printTo = when {
            ui.rbPrintHandheld.isChecked -> "handheld"
            ui.rbPrintBooth.isChecked    -> "booth"
            else                         -> "auto"
        }
        // A live session, if there is one, gets the new width too.
        api?.setPaperColumns(prefs.paperColumns)
        // Validate the pairing now with a ping to the server.
        busy(true)
        // The ping uses a fresh PosApi built from the saved prefs, not api; on success the
        // returned car park name is stored, and on failure the setup pane stays with the explained
        // error.
        work({ PosApi(prefs.serverUrl, prefs.deviceToken, prefs.deviceId).ping() },
            { park ->
                prefs.carPark = park
                message("Connected to $park.", false)
                showLogin()
            },
            { e -> message(explain(e), true) })
    }

}
