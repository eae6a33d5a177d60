/*
 * Drives the handheld's setup, login and work screens, reading vehicle codes from typed input, a
 * hardware scanner or the camera. onCreate loads Prefs and applies its paper width and logo to
 * Printer, wires every button, then shows setup or login depending on whether Prefs is configured.
 * Typed, hardware and camera codes all end the same way: the code is written into edScan and
 * passed to lookup, so the field always shows what was searched. The pairing launcher checks a QR
 * code with HandheldSign.parsePairing and, if it is accepted, fills edToken on the setup form.
 */
/*
 * Runs the handheld's main screen, which has a first-run setup pane and a work pane where scans
 * and lookups happen. Each onResume first consumes the hand-offs left by LiveActivity and
 * RenewActivity in their shared static state: the signedOut flags, a picked car, and a finished
 * renewal. It then starts HardwareScan and WaitWatch, and onPause stops both. While the work pane
 * shows, key-downs are offered to ScanCapture before normal handling. The setup pane loads its
 * fields from Prefs, and saveSetup writes them back, then pings the server before moving on to
 * sign-in.
 */
/*
 * Drives the hand-held's operator session. signIn builds a PosApi client from the stored prefs,
 * and only a successful login stores it in api. showWork then opens the work pane and loads gates,
 * entry lanes, shift and logo. Most actions start from api: when it is null, or a call reports the
 * operator is signed out, the flow falls back to showLogin, which clears the password, scan field,
 * vehicle and receipt. The latest ShiftInfo is kept in shiftInfo so one button can either start or
 * end a shift, and both shift dialogs reload the shift after the server call succeeds.
 */
/*
 * Lets an operator pick which barrier to control, send actions to it, and look up a scanned ticket
 * or typed plate. The selection is held in gateSide and gateLaneId. rebuildGateChoices repairs it,
 * switchLane cycles it, and drive and gateTitle read it. Every server call goes through work with
 * a success and a failure callback, and a missing api or a signed-out error leads to showLogin. A
 * lookup tries the vehicle first, then near-match candidates, and finally a misread pick,
 * notInside or offerAdmit.
 */
/*
 * Runs the PDA lane's main screen: it dispatches picked actions, shows plate-lookup dialogs,
 * admits vehicles through `PosApi` and prints the resulting tickets. Admission first needs a
 * logged-in `api`, then runs `client.admit` through `work` with a success and a failure handler.
 * Success either reports an already-parked vehicle (with an optional reprint) or reports the new
 * admission. For non-members it then passes the admission to `printTicket`, which sends it to the
 * destination `printDestination` picks.
 */
/*
 * Drives the handheld's parking checkout screen. It shows a looked-up vehicle's charge and picks
 * which pay, release, validate and reprint buttons appear. It also loads the site's lanes so staff
 * can choose the entry lane they stand at, and it asks for a reason before adding or removing a
 * validation. showVehicle stores the vehicle that askValidate later reads, and loadEntryLanes
 * fills entryLanes and may reset entryLaneId. withEntryLane, admitOpensGate and entryGateLaneId
 * then read that choice.
 */
/*
 * Handles one car at the exit: validating it, taking a cash or card payment, letting it out free,
 * and quoting a lost ticket. The current car lives in `vehicle`, with `lastReceipt` beside it, and
 * every action reads `vehicle` first and does nothing when it is null. When `api` is null, an
 * action goes to the login instead. Network actions hide their own button, call busy(true), and
 * pass a job with ok and fail callbacks to work. A signed-out failure leads to the login, and
 * other failures show or reload the car. Payment runs choosePay, then confirmPay, then pay, unless
 * discounts or partial payments send it through CarSettle.
 */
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

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanOptions
import kotlin.concurrent.thread
import org.lorvitix.parksute.pda.databinding.ActivityMainBinding

/** Note on when the exit barrier opens. */
private const val ARRIVAL_NOTE = "The exit barrier opens when the car reaches it."

/** Validates or removes the validation, then reloads the car: the server's words and the fresh car. */
private fun validateJob(c: PosApi, v: PosApi.Vehicle, reason: String, remove: Boolean): Pair<String, PosApi.Vehicle> =
    c.validate(v.sessionId, reason, remove) to c.validate(v.sessionId, v.plate, "")

/** Charges the car's total by the method code; a blank reference goes as null. */
private fun payJob(c: PosApi, v: PosApi.Vehicle, method: String, reference: String): PosApi.Receipt =
    c.pay(v.sessionId, method, null, v.total, reference.ifBlank { null })

private fun releaseJob(c: PosApi, v: PosApi.Vehicle): PosApi.Released = c.release(v.sessionId)

private fun quoteLostJob(c: PosApi, v: PosApi.Vehicle, m: PosApi.PayMethod, discount: Double, reason: String): PosApi.LostQuote =
    c.quoteLost(v.sessionId, m.code, discount, reason.ifBlank { null })

/**
 * Shows the quoted total; Charge takes it (with the slip reference for a card), Discount asks for
 * one and quotes again.
 */
private fun quoteLostOk(
    activity: MainActivity, m: PosApi.PayMethod, v: PosApi.Vehicle, discount: Double, reason: String,
): (PosApi.LostQuote) -> Unit = { q ->
    val cur = activity.prefs.currency
    val ref = if (m.isCard) activity.referenceBox() else null
    val b = AlertDialog.Builder(activity)
        .setTitle("Lost ticket — ${v.plate.ifBlank { v.ticket }}")
        .setMessage("${q.text}${LostDiscount.line(cur, discount, reason)}\n\n" +
            "Charge $cur ${"%.2f".format(q.total)} (${m.name}). $ARRIVAL_NOTE")
    if (ref != null) b.setView(ref)
    b.setPositiveButton("Charge") { _, _ ->
        activity.chargeLost(v, q.total, m, ref?.text?.toString()?.trim().orEmpty(), discount, reason)
    }.setNeutralButton("Discount") { _, _ ->
        LostDiscount.ask(activity, cur, q.before) { d, why -> activity.quoteLost(v, m, d, why) }
    }.setNegativeButton("Cancel", null).show()
}

// Sets up the activity's fields, its scan launchers and click handlers,
// and the startup path that picks the login or setup screen.
/**
 * Operator console for the hand-held: a sign-in screen, then the work screen with scanning,
 * entry lanes and the operator's own shift.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so any handler running before that would throw on access.
     */
    private lateinit var ui: ActivityMainBinding
    lateinit var prefs: Prefs
    /**
     * Nullable, and the Live, Parked and Renew buttons go through api?.let, so they do nothing
     * while it is null.
     *
     * Null means there is no server session, and the checks below then skip pick handling, shift
     * refresh and opening the Live screen.
     *
     * Null while signed out; every server action reads it first and stops, or returns to sign-in,
     * when it is null.
     *
     * A null value sends `admit` to `showLogin` instead of calling the server.
     *
     * While this is null, loadEntryLanes returns at once, so the lane lists stay empty.
     *
     * Null means there is no server client, so chargeLost and recoverLostCharge show the login
     * screen instead of calling out.
     */
    private var api: PosApi? = null
    // The scan wedge (see ScanCapture): each key-down goes to it first so it can assemble the scan.
    private lateinit var scanner: ScanCapture

    private var gates: List<String> = emptyList()
    /**
     * Side of the selected barrier, "entry" or "exit". Together with gateLaneId it identifies one
     * GateChoice, and a lane id of 0 means no specific lane.
     */
    var gateSide: String = "entry"
    private var gateLaneId: Int = 0
    // which lane a car drives in at (0 = default)
    /**
     * Entry lane remembered across rebuilds and preferred when the current selection disappears;
     * switchLane updates it whenever an entry lane with an id is chosen.
     *
     * Zero or less means no lane is chosen, so withEntryLane may ask and admitOpensGate falls back
     * to the site-wide gates list.
     */
    var entryLaneId: Int = 0
    private var lastReceipt: PosApi.Receipt? = null
    /**
     * askValidate does nothing until showVehicle has set this.
     */
    private var vehicle: PosApi.Vehicle? = null
    /**
     * Set only by showShift, so shiftButton does nothing until loadShift has succeeded once.
     */
    private var shiftInfo: PosApi.ShiftInfo? = null

    // Camera scanner: a read code is looked up like a typed one.
    private val cameraScan: ActivityResultLauncher<ScanOptions> = registerForActivityResult(CameraScan.contract()) { result ->
        val text = result?.contents
        // A null result and blank contents are both treated as a cancelled scan; edScan keeps its
        // previous text.
        if (text.isNullOrBlank()) hideMessage()  // cancelled
        else { ui.edScan.setText(text); lookup(text) }
    }

    // Scan a pairing QR to fill the token on Setup — same camera, different intent.
    private val pairingScan: ActivityResultLauncher<ScanOptions> = registerForActivityResult(CameraScan.contract()) { result ->
        val text = result?.contents
        if (text.isNullOrBlank()) { hideMessage(); return@registerForActivityResult }
        val code = HandheldSign.parsePairing(text)
        // Only the non-null check on parsePairing decides acceptance; its returned value is not
        // used further.
        if (code == null) message("That is not a Parksute pairing code.", true)
        else {
            // The token is the trimmed text with one leading "parksute-pair:" removed and trimmed
            // again, e.g. " parksute-pair: AB12 " becomes "AB12"; text without that prefix is only
            // trimmed.
            ui.edToken.setText(text.trim().removePrefix("parksute-pair:").trim())
            message("Pairing code read. Press Connect.", false)
        }
    }

    private var gateChoices: List<GateChoice> = emptyList()
    private var entryLanes: List<PosApi.EntryLane> = emptyList() // the lanes a car drives IN at
    private var lanes: List<PosApi.EntryLane> = emptyList()   // all of the site's lanes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before the layout is inflated, so it is already in place for the rest of
        // onCreate.
        Crash.install(applicationContext)
        ui = ActivityMainBinding.inflate(layoutInflater)
        setContentView(ui.root)
        Crash.showIfAny(this)          // surface anything that crashed before this launch
        // Must come before the Printer calls and the configuration check at the end, which all
        // read from it.
        prefs = Prefs(this)
        Printer.cols = prefs.paperColumns   // site paper width
        Printer.setLogo(prefs.logo)
        // Hardware codes are routed through onBarcode, which applies the pane and vehicle-card
        // checks before any lookup.
        scanner = ScanCapture { code -> onBarcode(code) }

        ui.btnSetupSave.setOnClickListener { saveSetup() }
        ui.btnScanPairing.setOnClickListener { CameraScan.launch(pairingScan) }
        ui.btnHardware.setOnClickListener { HardwareActivity.open(this) }
        ui.btnCloudFromSetup.setOnClickListener { CloudActivity.open(this) }
        ui.btnCloudFromLogin.setOnClickListener { CloudActivity.open(this) }
        ui.btnLogin.setOnClickListener { signIn() }
        ui.btnSetupFromLogin.setOnClickListener { showSetup() }
        // The Lookup button searches the typed plate/ticket; Enter triggers the same.
        ui.btnLookup.setOnClickListener { typedLookup() }
        ui.edScan.setOnEditorActionListener { _, actionId, event ->
                    val enter = actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_GO ||
                            (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                    // Returning enter consumes only these actions; other keys fall through to
                    // default handling. The key-up event of the same Enter press may come with the
                    // search action id, so a key-up never searches: one press searches once.
                    if (enter && event?.action != KeyEvent.ACTION_UP) typedLookup(); enter
                }
        // Opens the camera scanner.
        ui.btnScanCamera.setOnClickListener { CameraScan.launch(cameraScan) }
        ui.btnPayCash.setOnClickListener { choosePay(false) }
        ui.btnPayCard.setOnClickListener { choosePay(true) }
        ui.btnValidate.setOnClickListener { askValidate() }
        ui.btnRelease.setOnClickListener { confirmRelease() }
        ui.btnLost.setOnClickListener { askLost() }
        ui.btnCancel.setOnClickListener { clearVehicle() }
        ui.btnNext.setOnClickListener { clearVehicle() }
        // Both reprint buttons do nothing until a receipt or vehicle has been stored.
        ui.btnPrintAgain.setOnClickListener { lastReceipt?.let { printReceipt(it, copy = true) } }
        ui.btnReprintTicket.setOnClickListener { vehicle?.let { reprintTicket(it.sessionId, it.ticket) } }
        ui.btnSignOut.setOnClickListener { signOut() }
        ui.btnShift.setOnClickListener { shiftButton() }
        ui.btnGateOpen.setOnClickListener { drive("open") }
        ui.btnGateClose.setOnClickListener { drive("close") }
        ui.btnGateStop.setOnClickListener { drive("stop") }
        ui.btnGateSwitch.setOnClickListener { switchLane() }
        ui.btnLive.setOnClickListener { api?.let { LiveActivity.open(this, it, prefs.carPark, prefs.currency) } }
        ui.btnParked.setOnClickListener { api?.let { ParkedActivity.open(this, it, prefs.carPark, prefs.currency) } }
        ui.btnRenew.setOnClickListener {
            // Renew prefills the current vehicle's plate, or the trimmed search text when no
            // vehicle is loaded.
            api?.let { RenewActivity.open(this, it, prefs.carPark, prefs.currency, vehicle?.plate ?: ui.edScan.text.toString().trim()) }
        }

        // Setup is shown until Prefs reports the device as configured; after that every launch
        // opens on login.
        if (prefs.isConfigured) showLogin() else showSetup()
    }

    /** Lookup button: run the typed search (same as a scan), never submit the form. */
    private fun typedLookup() {
        // Passed untrimmed, unlike the Renew prefill, so any trimming is left to lookup.
        val q = ui.edScan.text.toString()
        // Dismiss the keyboard before searching.
        val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard with no extra conditions.
        im.hideSoftInputFromWindow(ui.edScan.windowToken, 0)
        lookup(q)
    }

    /**
     * Handles codes from the hardware scanner and ignores them unless the work pane is ready for a
     * new vehicle.
     */
    private fun onBarcode(code: String) {
        // Scans only count on the work pane.
        if (ui.paneWork.visibility != View.VISIBLE) return
        // While a vehicle card is open, a stray scan cannot replace it; Cancel or Next must clear
        // it first.
        if (ui.cardVehicle.visibility == View.VISIBLE) return  // already have one
        ui.edScan.setText(code)
        lookup(code)
    }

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
        ui.txtSubHeader.text = "v${BuildConfig.VERSION_NAME}  ·  both values come from the main computer: Settings → Handheld Terminals."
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
            Prefs.PRINT_HANDHELD -> ui.rbPrintHandheld.isChecked = true
            Prefs.PRINT_BOOTH    -> ui.rbPrintBooth.isChecked = true
            else                 -> ui.rbPrintAuto.isChecked = true
        }
        ui.txtDevices.text = detectedHardware()
    }

    /**
     * A plain reading of the printer and NFC/RFID reader in this handheld, for the setup screen.
     */
    private fun detectedHardware(): String {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31; below that, describe may
        // always check.
        val canAsk = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||     // below 12 there is no runtime permission for it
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
        Printer.cols = prefs.paperColumns
        prefs.printTo = when {
            ui.rbPrintHandheld.isChecked -> Prefs.PRINT_HANDHELD
            ui.rbPrintBooth.isChecked    -> Prefs.PRINT_BOOTH
            else                         -> Prefs.PRINT_AUTO
        }
        // A live session, if there is one, gets the new width too.
        api?.paperColumns = prefs.paperColumns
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
                    // A null logo is stored as an empty string in prefs, while Printer.setLogo
                    // receives the value as returned, null included; both are set inside
                    // runOnUiThread.
                    prefs.logo = b64 ?: ""
                    Printer.setLogo(b64)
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
            if (e.isSignedOut()) showLogin()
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
            ui.txtShift.text = s.blockedBy ?: "A shift cannot be started now."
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
                    { e -> if (e.isSignedOut()) showLogin() else message(explain(e), true) })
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
                    { e -> if (e.isSignedOut()) showLogin() else message(explain(e), true) })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun loadGates() {
        // With no api client nothing is fetched, so gates keeps its previous value.
        val client = api ?: return
        work(
            { client.gates() },
            { list ->
                gates = list
                rebuildGateChoices()
            },
            { gates = emptyList(); rebuildGateChoices() },
        )
    }

    private fun rebuildGateChoices() {
        // Lanes that carry their own gate flags win; otherwise fall back to the plain gate names.
        gateChoices = if (lanes.any { it.entryGate != null || it.exitGate != null }) {
            // Each lane yields up to two choices. For example, lane 3 with isEntry and entryGate
            // true, but exitGate false, yields only GateChoice("entry", 3, name).
            lanes.flatMap { l ->
                listOfNotNull(
                    if (l.isEntry && l.entryGate == true) GateChoice("entry", l.id, l.name) else null,
                    if (l.isExit && l.exitGate == true) GateChoice("exit", l.id, l.name) else null,
                )
            }
        } else {
            // Plain gate names carry lane id 0 and an empty name, so gateTitle shows just "Entry
            // barrier" or "Exit barrier".
            gates.map { GateChoice(it, 0, "") }
        }
        val choices = gateChoices
        if (choices.isEmpty()) {
            ui.cardGates.visibility = View.GONE
            return
        }

        // The current selection is kept if it still exists. Otherwise the order is: the remembered
        // entry lane (only when it is above 0), then any choice on the same side, then the first
        // choice.
        if (choices.none { it.side == gateSide && it.laneId == gateLaneId }) {
            val preferred = choices.firstOrNull { it.side == "entry" && it.laneId == entryLaneId && entryLaneId > 0 }
                ?: choices.firstOrNull { it.side == gateSide }
                ?: choices.first()
            gateSide = preferred.side
            gateLaneId = preferred.laneId
        }

        // ExitLaneChoice.laneId is updated only when an exit choice with an id exists. While exit
        // is selected it must be the selected lane; otherwise the first exit lane is used.
        choices.firstOrNull { it.side == "exit" && it.laneId > 0 && (gateSide != "exit" || it.laneId == gateLaneId) }
            ?.let { ExitLaneChoice.laneId = it.laneId }

        ui.cardGates.visibility = View.VISIBLE
        ui.btnGateSwitch.visibility = if (choices.size > 1) View.VISIBLE else View.GONE
        showLane()
    }

    private fun gateTitle(): String {
        val name = gateChoices.firstOrNull { it.side == gateSide && it.laneId == gateLaneId }?.name ?: ""
        val title = gateSide.replaceFirstChar { it.uppercase() }
        // For example, side "exit" with lane name "B" gives "Exit barrier · B", and a blank name
        // drops the suffix.
        return "$title barrier" + if (name.isNotBlank()) " \u00b7 $name" else ""
    }

    private fun showLane() {
        ui.txtGateLane.text = gateTitle()
    }

    private fun switchLane() {
        val choices = gateChoices
        if (choices.size < 2) return

        // If the selection is not found, index is -1 and (−1 + 1) % size picks the first choice.
        // With 3 choices, index 2 wraps to 0.
        val index = choices.indexOfFirst { it.side == gateSide && it.laneId == gateLaneId }
        val next = choices[(index + 1) % choices.size]
        gateSide = next.side
        gateLaneId = next.laneId
        if (next.side == "entry" && next.laneId > 0) entryLaneId = next.laneId
        if (next.side == "exit" && next.laneId > 0) ExitLaneChoice.laneId = next.laneId
        showLane()
        message("Now controlling the ${gateTitle()}.", false)
    }

    /**
     * Unlike drive, the caller names the side and lane explicitly, and the current selection is
     * neither read nor changed.
     */
    internal fun driveGate(which: String, action: String, laneId: Int = 0) {
        val client = api
        if (client == null) {
            showLogin()
            return
        }
        busy(true)
        work(
            { client.gate(which, action, laneId = laneId) },
            { done -> message("${which.replaceFirstChar { it.uppercase() }} barrier: $done sent.", false) },
            { e -> message(explain(e), true); if (e.isSignedOut()) showLogin() },
        )
    }

    private fun drive(action: String, evenIfFull: Boolean = false) {
        val client = api
        if (client == null) {
            showLogin()
            return
        }
        busy(true)
        // The lane id and title are read before the asynchronous call, so the request and its
        // success message use the selection as it was when the action was made.
        val laneId = gateLaneId
        val title = gateTitle()
        work(
            { client.gate(gateSide, action, overrideFull = evenIfFull, laneId = laneId) },
            { full: PosApi.ParkFull? ->
                if (full != null) {
                    // A non-null ParkFull means the car park is full. The dialog offers a repeat
                    // with evenIfFull set to true.
                    warnFullOpen(full)
                } else {
                    message("$title: $action sent.", false)
                }
            },
            { e -> message(explain(e), true); if (e.isSignedOut()) showLogin() },
        )
    }

    private fun warnFullOpen(full: PosApi.ParkFull) {
        AlertDialog.Builder(this)
            .setTitle("Car park full")
            .setMessage(full.warning(null) + "\n\n" +
                "To issue a ticket: type or scan the plate below, then Issue ticket.")
            .setPositiveButton("Open anyway") { _, _ ->
                drive("open", evenIfFull = true)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun lookup(raw: String, side: String? = null) {
        // Without an explicit side, the selected gate decides, but only when gates are configured.
        val atExit = (side ?: if (gateChoices.isNotEmpty()) gateSide else null) == "exit"
        val scanned = ScanPayload.parse(raw)
        val value = scanned.lookup
        if (value.isEmpty()) {
            message("Scan a ticket or type a plate.", true)
            return
        }
        val client = api
        if (client == null) {
            showLogin()
            return
        }

        val booking = scanned.booking
        // A booking pass with no plate stops here before any server call, because a plate is
        // needed.
        if (booking != null && scanned.plate == null) {
            message(
                "Parksute Go booking $booking. This pass is from an older app and has no plate in it: type the car's plate.",
                true,
            )
            return
        }
        val bookingNote = booking?.let {
            "Parksute Go booking $it for ${scanned.plate}. The till does not record " +
                "bookings, so it treats this car as a normal visit. Cloud mode " +
                "shows the booking."
        }

        busy(true)
        work(
            { client.vehicle(value) },
            { v ->
                showVehicle(v)
                bookingNote?.let { message(it, true) }
            },
            { e ->
                if (e is PosApi.NotRecognised) {
                    // Not parked: offer near matches, or handle it as a car that is not inside.
                    work(
                        { client.candidates(value) },
                        { found ->
                            when {
                                // Near matches take priority. Only when there are none does the
                                // exit side decide between notInside and offerAdmit, using the
                                // scanned plate when present.
                                found.isNotEmpty() -> offerMisreads(value, found, atExit)
                                atExit -> notInside(scanned.plate ?: value)
                                else -> offerAdmit(scanned.plate ?: value)
                            }
                            bookingNote?.let { message(it, true) }
                        },
                        { err -> message(explain(err), true); if (err.isSignedOut()) showLogin() },
                    )
                } else {
                    message(explain(e), true)
                    if (e.isSignedOut()) showLogin()
                }
            },
        )
    }

    internal fun offerMisreads(read: String, found: List<PosApi.Candidate>, atExit: Boolean = false) {
        val labels = found.map { c ->
            val at = c.entryTime.substringAfter('T').take(5)
            c.plate + "  \u00b7  " + typeLabel(c.type) +
                (if (c.member) " (member)" else "") + "  \u00b7  in " + at
        }.toMutableList()
        // The extra last item sits at index found.size, which the click handler treats as "none of
        // these".
        labels.add(if (atExit) "None of these" else "None of these \u2014 it is a new car")
        AlertDialog.Builder(this)
            .setTitle("$read is not parked. Is it one of these?")
            .setItems(labels.toTypedArray()) { _, which ->
                if (which < found.size) {
                    lookupPicked(found[which].sessionId, read)
                } else if (atExit) {
                    notInside(read)
                } else {
                    offerAdmit(read)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun lookupPicked(sessionId: Long, read: String, then: String? = null) {
        val client = api
        if (client == null) {
            showLogin()
            return
        }
        busy(true)
        work(
            { client.pickSession(sessionId, read) },
            { v ->
                showVehicle(v)
                // runPicked runs only after the picked session has been shown, receiving the
                // optional then value, which defaults to null.
                runPicked(then)
            },
            { e -> message(explain(e), true); if (e.isSignedOut()) showLogin() },
        )
    }

    /**
     * A null or unrecognised action matches no branch and does nothing. A known action runs only
     * if its button is visible and enabled, so for example "card" while `btnPayCard` is hidden or
     * disabled is ignored.
     */
    private fun runPicked(action: String?) {
        // An action runs only while its button is available on screen.
        fun shown(b: View): Boolean = b.visibility == View.VISIBLE && b.isEnabled

        when (action) {
            "validate" -> if (shown(ui.btnValidate)) askValidate()
            "card" -> if (shown(ui.btnPayCard)) choosePay(card = true)
            "cash" -> if (shown(ui.btnPayCash)) choosePay(card = false)
            "lost" -> if (shown(ui.btnLost)) askLost()
            "release" -> if (shown(ui.btnRelease)) confirmRelease()
        }
    }

    /** Tells the operator that no car is parked under [plate]. */
    fun notInside(plate: String) {
        AlertDialog.Builder(this)
            .setTitle("Not found inside")
            .setMessage(
                "No car is parked under \"$plate\".${System.lineSeparator()}${System.lineSeparator()}"
                    + "Check the plate (the camera may have misread it) or scan the car's ticket. "
                    + "If the ticket is lost, find the car by its plate and use Lost ticket.",
            )
            .setPositiveButton("OK", null)
            .show()
    }

    /** No open session for this plate. Offer to admit it. */
    fun offerAdmit(plate: String) {
        // The Admit button runs inside `withEntryLane` and calls `admit` with `whileFull` left at
        // its default of false.
        AlertDialog.Builder(this)
            .setTitle("Not parked")
            .setMessage("No vehicle is parked under \"$plate\".${System.lineSeparator()}${System.lineSeparator()}Admit it and print a ticket?")
            .setPositiveButton("Admit") { _, _ ->
                withEntryLane { admit(plate) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Admit a vehicle by plate. [whileFull] = the lot looked full and the operator
     *  admitted anyway. */
    fun admit(plate: String, whileFull: Boolean = false) {
        // Copying `api` into a local lets the null check smart-cast it and keeps the server-call
        // lambda on that same client.
        val client = api
        if (client == null) {
            showLogin()
            return
        }
        busy(true)
        val opens = admitOpensGate() // does admitting raise this gate's barrier
        val laneId = entryGateLaneId() // the lane whose barrier that is
        work({ client.admit(plate, opens, whileFull, laneId) }, { a ->
            if (a.alreadyParked) {
                message(a.note ?: "That vehicle is already parked.", true)
                // A gate error shows a second message, prefixed by the note or by "Already
                // parked.".
                a.gateError?.let { message("${a.note ?: "Already parked."} Gate: $it", true) }
                // A reprint is offered only when the server returned ticket text and a positive
                // session id.
                if (a.ticket.isNotBlank() && a.sessionId > 0) {
                    AlertDialog.Builder(this)
                        .setTitle("Already parked")
                        .setMessage(
                            (a.note ?: "This vehicle is already parked - no new ticket issued.")
                                + System.lineSeparator()
                                + System.lineSeparator()
                                + "Ticket ${a.ticket}. If the driver has no ticket, print a copy.",
                        )
                        .setPositiveButton("Reprint ticket") { _, _ ->
                            reprintTicket(a.sessionId, a.ticket)
                        }
                        .setNegativeButton("Close", null)
                        .show()
                }
                return@work
            }
            clearVehicle()
            // Members get a line naming who was admitted and why, with no ticket; others get the
            // plate and ticket number.
            val said = if (a.member) {
                "Admitted ${a.who ?: a.plate} (${a.decisionNote ?: a.sessionType}) — no ticket needed"
            } else {
                "Admitted ${a.plate} — ticket ${a.ticket}" +
                    (a.who?.let { " · $it" } ?: "") +
                    (a.decisionNote?.takeIf { a.who != null }?.let { " · $it" } ?: "")
            }
            message(said, false)
            // The gate error repeats the admission text so that the operator still sees what was
            // admitted.
            a.gateError?.let { message("$said. Gate: $it", true) }
            // Members are never printed a ticket.
            if (!a.member) printTicket(a)
        }, { e ->
            message(e.message ?: "Admit failed", true)
        })
    }

    /**
     * A null destination asks the operator to allow Bluetooth; in every case the ticket has
     * already been issued.
     */
    private fun printTicket(a: PosApi.Admission) {
        val paper = a.ticket
        when (val where = printDestination()) {
            null -> message("Ticket $paper issued. Allow Bluetooth, then reprint.", true)
            // The payment number is empty and `copy` is false because this is the first print of
            // an entry ticket.
            Where.Booth -> boothPrint(
                kind = "ticket",
                paymentNumber = "",
                sessionId = a.sessionId,
                copy = false,
                done = "Ticket $paper is printing at the booth.",
                failed = "Ticket $paper issued - write the number down.",
            )
            Where.Nowhere -> message("Ticket $paper issued, but no printer is paired. Write the number down.", true)
            is Where.Handheld -> {
                val bytes = Printer.ticket(
                    ticketNumber = paper,
                    plate = a.plate,
                    entryTime = a.entryTime,
                    header = a.header,
                    footer = a.footer,
                    qrPayload = a.qr,
                )
                // Success shows nothing; only a failed print tells the operator anything.
                work({ Printer.print(where.device, bytes) }, {
                }, { e ->
                    // The ticket was already issued, so the operator writes its number down.
                    message("Ticket $paper issued — the print failed (${e.message}). Write it down.", true)
                })
            }
        }
    }

    private fun showVehicle(v: PosApi.Vehicle) {
        vehicle = v
        ui.cardReceipt.visibility = View.GONE
        ui.cardVehicle.visibility = View.VISIBLE
        // A blank plate falls back to the ticket number.
        ui.txtPlate.text = v.plate.ifBlank { v.ticket }
        ui.txtStay.text = "${typeLabel(v.type)} \u00b7 ${humanDuration(v.minutes)}"
        ui.txtTotal.text = "${prefs.currency} ${"%.2f".format(v.total)}"

        val vatLine = if (v.vat > 0.0) {
            "includes ${prefs.currency} ${"%.2f".format(v.vat)} VAT (${v.vatMode.lowercase()})"
        } else {
            ""
        }
        // Show the split between this visit and older unpaid visits only when there is a prior balance.
        val splitLine = if (v.priorBalance > 0.005) {
            "This visit ${prefs.currency} ${"%.2f".format(v.thisVisit)} + earlier unpaid visits " +
                "${prefs.currency} ${"%.2f".format(v.priorBalance)}"
        } else {
            ""
        }
        // Only non-empty lines are joined, so a visit with no VAT and no prior balance leaves the
        // text empty.
        ui.txtVat.text = listOf(splitLine, vatLine).filter { it.isNotEmpty() }.joinToString(System.lineSeparator())

        // The first true case wins, so an already-paid car never shows the validation or grace
        // note. Balances of 0.005 or less count as none, so sub-cent leftovers don't trigger the
        // owed wording.
        when {
            v.alreadyPaid -> note("Already paid. Let it out \u2014 do not take money again.")
            v.validated -> note(
                "Validated" + (v.validatedBy?.let { " by $it" } ?: "") +
                    if (v.priorBalance > 0.005) ". This visit is free; earlier unpaid visits are still owed."
                    else ". It leaves free."
            )
            v.withinGrace -> note(
                if (v.priorBalance > 0.005) "This visit is within the free grace period; earlier unpaid visits are still owed."
                else "Within the free grace period. Nothing to pay."
            )
            v.validationNote != null -> note("Ticket NOT validated \u2014 the parked time is charged.")
            else -> ui.txtVehicleNote.visibility = View.GONE
        }

        // A zero total, for example within grace with no prior balance, hides both pay buttons
        // even when methods exist.
        val payable = !v.alreadyPaid && v.total > 0.0
        val cash = v.methods.filter { !it.isCard }
        val card = v.methods.filter { it.isCard }
        ui.btnPayCash.visibility = if (payable && cash.isNotEmpty()) View.VISIBLE else View.GONE
        ui.btnPayCard.visibility = if (payable && card.isNotEmpty()) View.VISIBLE else View.GONE
        // With no methods at all, neither pay button is visible, so staff need this note to know
        // where to take payment.
        if (payable && v.methods.isEmpty()) {
            note("No cash or card payment is switched on in Parksute Settings. Take the payment at the main computer.")
        }
        ui.btnRelease.visibility = if (v.canRelease) View.VISIBLE else View.GONE
        ui.btnRelease.text = "Let out (free)"
        ui.btnLost.visibility = if (v.lostTicket && !v.alreadyPaid) View.VISIBLE else View.GONE
        // A single method with its own name is shown by that name on the button.
        ui.btnPayCash.text = if (cash.size == 1 && !cash[0].name.equals("Cash", ignoreCase = true))
            "Take ${cash[0].name}" else "Take cash"
        // This follows the same rule as cash: a single card method named "Terminal" gives "Paid by
        // Terminal", while two card methods give "Paid by card".
        ui.btnPayCard.text = if (card.size == 1 && !card[0].name.equals("Card", ignoreCase = true))
            "Paid by ${card[0].name}" else "Paid by card"
        ui.btnValidate.text = if (v.canRemove) "Remove validation" else "Validate (free)"
        // The button hides only when the vehicle can be neither validated nor un-validated.
        ui.btnValidate.visibility = if (!v.canValidate && !v.canRemove) View.GONE else View.VISIBLE
        ui.btnReprintTicket.visibility =
            if (v.ticket.isNotBlank() && v.sessionId > 0L) View.VISIBLE else View.GONE
    }

    private fun reprintTicket(sessionId: Long, ticket: String) {
        // Both a positive session id and a non-blank ticket are needed; otherwise only the error
        // message shows.
        if (sessionId > 0L && ticket.isNotBlank()) {
            boothPrint(
                "ticket", "", sessionId, true,
                "A copy of ticket $ticket is printing at the booth (marked DUPLICATE COPY).",
                "Ticket $ticket is recorded - write the number down."
            )
            return
        }
        message("This car has no ticket to reprint.", true)
    }

    private fun loadEntryLanes() {
        val client = api ?: return
        work(
            { client.entryLanes() },
            { list ->
                lanes = list
                // Only lanes flagged as entry are offered as choices, while lanes keeps the full
                // list.
                entryLanes = list.filter { it.isEntry }
                // Forget a chosen lane that no longer exists.
                if (entryLanes.none { it.id == entryLaneId }) entryLaneId = 0
                rebuildGateChoices()
            },
            {
                // On failure, entryLaneId is kept, so a non-zero choice no longer matches any lane
                // and admitOpensGate returns false.
                lanes = emptyList()
                entryLanes = emptyList()
                rebuildGateChoices()
            }
        )
    }

    /** Runs [then] once the entry lane is known, asking for it first when there is more than one. */
    private fun withEntryLane(then: () -> Unit) {
        // With zero or one entry lane, or a lane already chosen, then runs at once. A pick is
        // stored in entryLaneId so later calls don't ask again, and Cancel never runs then.
        if (entryLanes.size > 1 && entryLaneId <= 0) {
            AlertDialog.Builder(this)
                .setTitle("Which entry are you at?")
                .setItems(entryLanes.map { it.name }.toTypedArray()) { _, i ->
                    entryLaneId = entryLanes[i].id
                    then()
                }
                .setNegativeButton("Cancel", null)
                .show()
            return
        }
        then()
    }

    /**
     * An explicit entryGate on the lane decides. Without one, the site must list "entry" and the
     * lane's gate must be "entry": with a null flag, gate "entry" and gates ["entry","exit"], the
     * result is true.
     */
    fun admitOpensGate(): Boolean {
        if (entryLaneId <= 0) return "entry" in gates
        val l = entryLanes.firstOrNull { it.id == entryLaneId } ?: return false
        return l.entryGate ?: ("entry" in gates && l.gate == "entry")
    }

    fun entryGateLaneId(): Int {
        if (entryLaneId <= 0) return 0
        val lane = entryLanes.firstOrNull { it.id == entryLaneId }
        // A lane whose entryGate is null or false yields 0, even when admitOpensGate would be
        // true.
        return if (lane?.entryGate == true) entryLaneId else 0
    }

    private fun askValidate() {
        val v = vehicle ?: return
        // The mode is fixed when the dialog opens, so the button acts on the state shown then.
        val remove = v.canRemove
        val input = EditText(this).apply {
            hint = "Reason"
            setText(if (remove) "" else prefs.lastValidationReason)
            setSingleLine(true)
        }
        AlertDialog.Builder(this)
            .setTitle(if (remove) "Remove the validation?" else "Validate ${v.plate.ifBlank { v.ticket }} free?")
            .setMessage(
                if (remove) "It will be charged at exit as normal."
                else "Its parking for this visit is not charged. Recorded with your name."
            )
            .setView(input)
            .setPositiveButton(if (remove) "Remove" else "Validate") { _, _ ->
                val reason = input.text.toString().trim()
                // An empty reason stops here, before the reason is saved and before validate is
                // called.
                if (reason.isEmpty()) {
                    message("Give a reason \u2014 it goes on the record.", true)
                    return@setPositiveButton
                }
                // Only adding saves the reason, so a removal reason never becomes the next
                // prefill.
                if (!remove) prefs.lastValidationReason = reason
                validate(v, reason, remove)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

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
                if (e.isSignedOut()) showLogin() else showVehicle(v)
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
                    e.isSignedOut() -> showLogin()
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
                if (e.isSignedOut()) showLogin() else refresh(v)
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
                if (e.isSignedOut()) showLogin()
            },
        )
    }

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
                    v.sessionId, total, m, reference = reference.ifBlank { null },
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The request's result is not awaited here. The caller reports the failure, and the
            // cashier taps Print again once the permission is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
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
        if (prefs.printTo == Prefs.PRINT_BOOTH) return Where.Booth
        if (!bluetoothReady()) return null
        // Any exception while looking for the internal printer is treated as having no printer.
        val own = try { Printer.findInternal(bluetoothAdapter()) } catch (e: Exception) { null }
        // Without a handheld printer, the setting "handheld" gives Nowhere, while any other
        // setting value falls back to the booth.
        return own?.let(Where::Handheld) ?: if (prefs.printTo == Prefs.PRINT_HANDHELD) Where.Nowhere else Where.Booth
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
                // display. A copy is headed "*** DUPLICATE COPY ***", in bold, as at the booth.
                val bytes = if (r.lines.isNotEmpty() || copy) {
                    Printer.fromLines((if (copy) listOf("*** DUPLICATE COPY ***") else emptyList()) +
                        r.lines.ifEmpty { Printer.preview(r, prefs.carPark, prefs.currency).lines() })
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
            try { job().also { result -> runOnUiThread { busy(false); ok(result) } } }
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
            ContextCompat.getColor(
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
    /** Where a ticket gets printed: the handheld's paired printer, the booth, or nowhere. */
    private sealed class Where {
        object Booth : Where()
        /**
         * Carries the found device so that printReceipt can send the receipt bytes straight to it.
         */
        class Handheld(val device: BluetoothDevice) : Where()
        object Nowhere : Where()
    }
}
