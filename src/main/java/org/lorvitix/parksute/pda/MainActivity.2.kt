/*
 * Drives the handheld's setup, login and work screens, reading vehicle codes from typed input, a
 * hardware scanner or the camera. onCreate loads Prefs and applies its paper width and logo to
 * Printer, wires every button, then shows setup or login depending on whether Prefs is configured.
 * Typed, hardware and camera codes all end the same way: the code is written into edScan and
 * passed to lookup, so the field always shows what was searched. The pairing launcher checks a QR
 * code with HandheldSign.parsePairing and, if it is accepted, fills edToken on the setup form.
 */
package org.lorvitix.parksute.pda

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanOptions
import org.lorvitix.parksute.pda.databinding.ActivityMainBinding

// Sets up the activity's fields, its scan launchers and click handlers,
// and the startup path that picks the login or setup screen.
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so any handler running before that would throw on access.
     */
    private lateinit var ui: ActivityMainBinding
    lateinit var prefs: Prefs
    /**
     * Nullable, and the Live, Parked and Renew buttons go through api?.let, so they do nothing
     * while it is null.
     */
    private var api: PosApi? = null
    private lateinit var scanner: ScanCapture

    private var gates: List<String> = emptyList()
    var lane: String = "entry"
    private var gateLaneId: Int = 0
    var entryLaneId: Int = 0
    private var lastReceipt: PosApi.Receipt? = null
    private var vehicle: PosApi.Vehicle? = null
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
    private var entryLanes: List<PosApi.EntryLane> = emptyList()
    private var lanes: List<PosApi.EntryLane> = emptyList()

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
        Printer.setCols(prefs.paperColumns)   // site paper width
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
                    // default handling. Matching ACTION_DOWN alone keeps the key-up event of the
                    // same Enter press from searching twice.
                    if (enter) typedLookup(); enter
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
        if (prefs.isConfigured()) showLogin() else showSetup()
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

}
