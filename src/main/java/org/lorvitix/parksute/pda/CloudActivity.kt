/*
 * Runs a cloud work screen on a handheld with three panes (sign-in, site list, work), switched by
 * pane(). The CloudApi client in api and the chosen Site in site are the shared state every action
 * reads. Each network call goes through work(), which runs it on a new thread and hands the result
 * or exception back on the UI thread after clearing the busy indicator. Hardware scans, the camera
 * and the search key all end in lookup(), and only while the work pane shows. Validation and gate
 * commands are sent, then follow() polls their status until it settles, times out or is replaced.
 */
package org.lorvitix.parksute.pda

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.journeyapps.barcodescanner.ScanOptions

import org.lorvitix.parksute.pda.databinding.ActivityCloudBinding

/**
 * Works a car park through the cloud when the handheld is away from the car
 * park's own network: sign in, pick a site, look up tickets and plates, and
 * send gate and validation requests that the car park answers.
 */
class CloudActivity : AppCompatActivity() {

    /**
     * open() starts this screen from any Activity; DEFAULT_URL is the fallback whenever the
     * address box or the stored address is blank.
     */
    companion object {
        const val DEFAULT_URL = "https://license.lotwise.example/cloud"

        fun open(from: Activity) =
            from.startActivity(Intent(from, CloudActivity::class.java))
    }

    /**
     * Set in onCreate before any listener can fire, so the other methods use them without checks.
     */
    private lateinit var ui: ActivityCloudBinding
    private lateinit var prefs: Prefs
    private lateinit var scanner: ScanCapture

    /**
     * Both stay null until sign-in and site choice; every action checks api first and returns to
     * sign-in when it is null, so clearing these is how a session ends.
     */
    private var api: CloudApi? = null
    private var site: CloudApi.Site? = null
    /**
     * Last trimmed query given to lookup(); askValidate() falls back to it when the scan box is
     * empty, and openSite() clears it so a query never carries over to another site.
     */
    private var lastQuery = ""
    /**
     * Runs on the main looper; polling holds the one Runnable that follow() is using, and its
     * identity lets a check in flight notice it has been replaced.
     */
    private val poll = Handler(Looper.getMainLooper())
    private var polling: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crash.install(applicationContext)
        ui = ActivityCloudBinding.inflate(layoutInflater)
        setContentView(ui.root)
        prefs = Prefs(this)
        // Keyboard-wedge scans that dispatchKeyEvent() feeds in arrive in onBarcode().
        scanner = ScanCapture { onBarcode(it) }

        // A blank stored address means the default is in use, because signIn() saves blank instead
        // of the default.
        ui.edCloudUrl.setText(prefs.cloudUrl.ifBlank { DEFAULT_URL })
        ui.edEmail.setText(prefs.cloudEmail)
        ui.btnSignIn.setOnClickListener { signIn() }
        ui.btnBackToLan.setOnClickListener { finish() }
        ui.btnSignOut.setOnClickListener { signOut() }
        ui.btnChangeSite.setOnClickListener { stopPolling(); showSites() }
        ui.btnLookup.setOnClickListener { lookup(ui.edScan.text.toString()) }
        ui.btnScanCamera.setOnClickListener { CameraScan.launch(cameraScan) }
        ui.btnValidate.setOnClickListener { askValidate(false) }
        ui.btnRemoveValidation.setOnClickListener { askValidate(true) }
        // Only the keyboard's search action runs a lookup; returning false leaves other actions to
        // the default handling.
        ui.edScan.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                lookup(ui.edScan.text.toString())
                true
            } else false
        }
        // Restores the reason saved by validate(), so the same reason stays filled in between
        // sessions.
        ui.edReason.setText(prefs.lastValidationReason)

        showSignIn()
    }

    override fun onResume() {
        super.onResume()
        // The callback is posted to the UI thread because onBarcode() touches views; starting here
        // and stopping in onPause keeps it to the time the screen is in front.
        HardwareScan.start(this) { runOnUiThread { onBarcode(it) } }
    }

    override fun onPause() {
        HardwareScan.stop(this)
        super.onPause()
    }

    override fun onDestroy() {
        stopPolling()
        // End the server session when the screen goes away.
        api?.let { Thread { it.signOut() }.start() }
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key-down events go to the scanner only while the work pane shows; when it consumes one,
        // the event goes no further.
        if (event.action == KeyEvent.ACTION_DOWN && ui.paneWork.visibility == View.VISIBLE &&
            scanner.onKeyDown(event.keyCode, event)
        ) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires; an empty or cancelled scan does nothing.
     */
    private val cameraScan: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(CameraScan.contract()) { result ->
            val code = result?.contents
            if (!code.isNullOrBlank()) {
                ui.edScan.setText(code)
                lookup(code)
            }
        }

    private fun onBarcode(code: String) {
        // Scans on the sign-in or site panes are ignored.
        if (ui.paneWork.visibility != View.VISIBLE) return
        ui.edScan.setText(code)
        lookup(code)
    }

    // ---- screens ------------------------------------------------------------

    private fun showSignIn() {
        pane(ui.paneSignIn)
        ui.txtHeader.text = "Lotwise cloud"
        ui.txtSubHeader.text = "v${BuildConfig.VERSION_NAME}  \u00b7  for use away from the car park's own network"
    }

    private fun signIn() {
        val email = ui.edEmail.text.toString().trim()
        val password = ui.edPassword.text.toString()
        val code = ui.edCode.text.toString().trim()
        // The code box is not required here; it only matters after the server asks for it.
        if (email.isEmpty() || password.isEmpty()) {
            message("Enter your email and password.", bad = true)
            return
        }
        // A blank address box falls back to the default.
        val url = ui.edCloudUrl.text.toString().trim().ifBlank { DEFAULT_URL }
        val client = try {
            // An address the client will not accept throws IllegalArgumentException, whose message
            // is shown, and nothing is sent.
            CloudApi(url)
        } catch (e: IllegalArgumentException) {
            message(e.message ?: "That cloud address is not usable.", bad = true)
            return
        }
        busy(true)
        // The device label is the phone model after a fixed prefix, cut to at most 60 characters.
        work({ client.login(email, password, code, "Handheld ${Build.MODEL}".take(60)) }, { who ->
            // Clear the password and the code once signed in.
            ui.edPassword.setText("")
            ui.edCode.setText("")
            ui.edCode.visibility = View.GONE
            prefs.cloudEmail = email
            // Stores blank for the default address, matching the fallback in onCreate.
            prefs.cloudUrl = if (url == DEFAULT_URL) "" else url
            api = client
            // showSites() comes first because pane() hides the message that follows.
            showSites()
            message("Signed in as $who.", bad = false)
        }, { e ->
            if (e is CloudApi.CloudError && e.kind == CloudApi.CloudError.Kind.CODE) {
                // The account wants a one-time code: show the box for it and
                // keep what was typed.
                ui.edCode.visibility = View.VISIBLE
                ui.edCode.requestFocus()
            }
            message(explain(e), bad = true)
        })
    }

    private fun signOut() {
        stopPolling()
        // The client is taken and the fields cleared before the sign-out thread starts, so no
        // later action can use the old session.
        val a = api
        api = null
        site = null
        a?.let { Thread { it.signOut() }.start() }
        // showSignIn() comes first because pane() hides the message that follows.
        showSignIn()
        message("Signed out.", bad = false)
    }

    private fun showSites() {
        val a = api
        if (a == null) { showSignIn(); return }
        pane(ui.paneSites)
        ui.txtHeader.text = "Lotwise cloud"
        ui.txtSubHeader.text = "Signed in as ${a.who}"
        ui.listSites.removeAllViews()
        busy(true)
        // The site list is rebuilt from scratch on every call; an empty list still shows the pane
        // with its explanation.
        work({ a.sites() }, { sites ->
            if (sites.isEmpty()) {
                message("This account has no car parks with handheld terminals on their plan.", bad = true)
            }
            for (s in sites) {
                val b = Button(this)
                b.text = "${s.name}\n${s.freshnessLabel}"
                b.isAllCaps = false
                b.setOnClickListener { openSite(s) }
                ui.listSites.addView(b, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }
            // With a single car park, open it straight away.
            if (sites.size == 1) openSite(sites[0])
        }, { failed(it) })
    }

    private fun openSite(s: CloudApi.Site) {
        stopPolling()
        site = s
        // The work pane is shown from the list's Site at once, and the fresher status replaces it
        // when it arrives.
        pane(ui.paneWork)
        ui.txtHeader.text = s.name
        ui.txtSubHeader.text =
            "Cloud mode \u00B7 ${api?.who ?: ""}"
        ui.txtRecords.visibility = View.GONE
        ui.txtRequest.visibility = View.GONE
        ui.edScan.setText("")
        lastQuery = ""
        render(s)
        // Fetch the site's current status and show it.
        val a = api ?: return
        // This fetch sets no busy indicator, but work() still clears it when the call ends.
        work({ a.status(s.id) }, {
            // A late reply for a site the operator has since left changes nothing.
            if (site?.id != s.id) return@work
            site = it
            render(it)
        }, { failed(it) })
    }

    /** Shows a site's state; a block reason disables the matching controls. */
    private fun render(s: CloudApi.Site) {
        ui.txtSiteState.text = "Car park ${s.freshnessLabel}"

        // A validation block disables both validation buttons and the reason box.
        val vBlock = s.validationBlock()
        // Any non-null block text disables both validation buttons and the reason box and is
        // itself shown.
        ui.btnValidate.isEnabled = vBlock == null
        ui.btnRemoveValidation.isEnabled = vBlock == null
        ui.edReason.isEnabled = vBlock == null
        ui.txtValidationBlock.text = vBlock ?: ""
        ui.txtValidationBlock.visibility = if (vBlock == null) View.GONE else View.VISIBLE

        val gBlock = s.gateBlock()
        ui.listGates.removeAllViews()
        // Gate rows are built only when there is no gate block; otherwise the list stays empty and
        // only the block text shows.
        if (gBlock == null) {
            for (gate in s.gates) {
                val row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                // Each gate gets two buttons with width 0 and weight 1, so they split the row
                // evenly.
                for ((label, cmd) in listOf("Open $gate" to "open", "Close" to "close")) {
                    val b = Button(this)
                    b.text = label
                    b.isAllCaps = false
                    b.setOnClickListener { askGate(gate, cmd) }
                    row.addView(b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }
                ui.listGates.addView(row)
            }
        }
        ui.txtGateBlock.text = gBlock ?: ""
        ui.txtGateBlock.visibility = if (gBlock == null) View.GONE else View.VISIBLE
    }

    // ---- lookup -------------------------------------------------------------

    private fun lookup(raw: String) {
        val q = raw.trim()
        val a = api
        // Without a client the operator goes back to sign-in; without a site nothing happens; an
        // empty query only shows a hint.
        if (a == null) { showSignIn(); return }
        val s = site ?: return
        if (q.isEmpty()) { message("Scan a ticket or type a plate.", bad = true); return }
        lastQuery = q
        busy(true)
        work({ a.lookup(s.id, q) }, { result ->
            val records = result.records
            val asOf = result.asOf
            hideMessage()
            ui.txtRecords.visibility = View.VISIBLE
            // Three cases: a found booking is described, a booking code with no match gets a
            // not-found line, and otherwise the header is empty.
            val bookingHeader = result.booking?.let { "${bookingText(it)}\n\n" }
                ?: if (result.bookingCode.isNotBlank())
                    "No booking ${result.bookingCode} at ${s.name}.\n\n" else ""
            ui.txtRecords.text = bookingHeader + if (records.isEmpty()) {
                buildString {
                    append("No record of that car here.\n")
                    append("It may have arrived after the last sync")
                    if (asOf.isNotBlank()) append(" ($asOf)")
                    append(". You can still validate it by plate.")
                }
            } else {
                records.joinToString("\n\n") { r ->
                    val state = when {
                        r.inside -> "INSIDE"
                        r.paid == true -> "Left \u00B7 paid"
                        r.status.isBlank() -> "Left"
                        else -> r.status
                    }
                    buildString {
                        append("${r.plate}   $state\n")
                        if (r.ticket.isNotBlank()) append("Ticket ${r.ticket}\n")
                        append("${r.type.ifBlank { "Visit" }} \u00B7 in ${r.entry}")
                        if (r.exit.isNotBlank()) append(" \u00B7 out ${r.exit}")
                    }
                } + "\n\nAs of the car park's last sync" +
                    (if (asOf.isNotBlank()) " ($asOf)" else "") +
                    ". The fee is worked out by the main computer at the exit."
            }
            // A booking code that matched nothing shows only that line.
            if (result.booking == null && result.bookingCode.isNotBlank() && records.isEmpty()) {
                // trim() drops the two trailing line breaks, so only the not-found line remains.
                ui.txtRecords.text = bookingHeader.trim()
            }
        }, { failed(it) })
    }

    /** Describes a booking found by a lookup, with its status in words. */
    private fun bookingText(b: CloudApi.Booking): String {
        // Status values not listed are shown as they come.
        val state = when (b.status) {
            "confirmed" -> "Booked"
            "checked_in" -> "Checked in"
            "held" -> "Not paid yet"
            "expired" -> "Expired (never paid)"
            "completed" -> "Completed"
            "cancelled" -> "Cancelled"
            "no_show" -> "No-show"
            else -> b.status
        }
        // On a same-day booking the end shows only its time part.
        val sameDay = b.starts.length >= 10 && b.ends.startsWith(b.starts.take(10))
        // If starts and ends share their first 10 characters, drop(11) removes those 10 and one
        // separator; an ends of 16 characters keeps its last 5.
        val ends = if (sameDay) b.ends.drop(11) else b.ends
        return buildString {
            append("LOTWISE GO BOOKING ${b.code}   $state")
            if (b.test) append(" (test)")
            append("\n")
            if (b.plate.isNotBlank()) append("${b.plate}\n")
            append("${b.starts} \u2013 $ends")
        }
    }

    // ---- commands -----------------------------------------------------------

    private fun askValidate(remove: Boolean) {
        // What is typed wins; the last looked-up query is used when the box
        // is empty.
        val typed = ui.edScan.text.toString().trim()
        val q = typed.ifBlank { lastQuery }
        if (q.isEmpty()) {
            message("Scan the ticket or type the plate first.", bad = true)
            return
        }
        // Queries beginning with a brace are not shown raw in the dialog.
        val shown = if (q.startsWith("{")) "the scanned ticket" else q
        AlertDialog.Builder(this)
            .setTitle(if (remove) "Remove the validation?" else "Validate this car?")
            .setMessage("$shown\n\nThe car park's main computer will check it and answer here.")
            .setPositiveButton(if (remove) "Remove" else "Validate") { _, _ -> validate(q, remove) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun validate(q: String, remove: Boolean) {
        val a = api
        if (a == null) { showSignIn(); return }
        val s = site ?: return
        val reason = ui.edReason.text.toString().trim()
        // Saved before sending, so the reason survives even if the request fails.
        prefs.lastValidationReason = reason
        busy(true)
        work({ a.validate(s.id, q, reason, remove) }, { id ->
            // Follow the validation request for up to ten minutes.
            showRequest("Sent. Waiting for the car park to collect it\u2026", bad = false)
            // 10 × 60,000 ms is 600,000 ms of polling before giving up.
            follow(10 * 60_000L) { a.validationStatus(s.id, id) }
        }, { failed(it) })
    }

    private fun askGate(gate: String, cmd: String) {
        AlertDialog.Builder(this)
            .setTitle("${if (cmd == "open") "Open the " else "Close the "}$gate barrier?")
            .setMessage("The command expires after 60 seconds if the car park does not collect it.")
            .setPositiveButton(if (cmd == "open") "Open" else "Close") { _, _ -> gate(gate, cmd) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun gate(gate: String, cmd: String) {
        val a = api
        if (a == null) { showSignIn(); return }
        val s = site ?: return
        busy(true)
        work({ a.gate(s.id, gate, cmd) }, { id ->
            // Follow the gate command for up to 90 seconds.
            showRequest("Sent to the $gate barrier. Waiting for the car park\u2026", bad = false)
            // The 90-second follow outlasts the 60 seconds named in the confirmation dialog.
            follow(90 * 1000L) { a.gateStatus(s.id, id) }
        }, { failed(it) })
    }

    /** Polls [check] until the request settles or [timeoutMs] has passed. */
    private fun follow(timeoutMs: Long, check: () -> CloudApi.Request) {
        // Only one request is followed at a time; starting a new follow drops the old one.
        stopPolling()
        val until = System.currentTimeMillis() + timeoutMs
        // Remembers whether the car park ever took the request.
        var sawTaken = false
        val runnable = object : Runnable {
            override fun run() {
                // Each tick starts a new thread for check(), and the outcome is handled back on
                // the UI thread.
                Thread {
                    var r: CloudApi.Request? = null
                    var err: Exception? = null
                    try {
                        r = check()
                    } catch (e: Exception) {
                        err = e
                    }
                    // stopPolling() or a newer follow() changes polling, so a reply from an older
                    // runnable is dropped.
                    runOnUiThread {
                        if (polling !== this) return@runOnUiThread   // superseded meanwhile
                        // A lost session ends polling and goes through failed(), which returns to
                        // sign-in.
                        if (err is CloudApi.CloudError &&
                            err.kind == CloudApi.CloudError.Kind.SIGN_IN) {
                            stopPolling()
                            failed(err)
                            return@runOnUiThread
                        }
                        // A failed check is retried until the deadline.
                        if (r == null && System.currentTimeMillis() > until) {
                            stopPolling()
                            showRequest(
                                "No answer: the cloud could not be reached. Check again from the console.",
                                bad = true,
                            )
                            return@runOnUiThread
                        }
                        // A failed check waits 4 s, twice the normal gap, before the same runnable
                        // tries again.
                        if (r == null) {
                            poll.postDelayed(this, 4_000)
                            return@runOnUiThread
                        }
                        // "done" shows the result and any ticket, "failed" shows the reason, and
                        // "expired" depends on whether "taken" was ever seen.
                        when (r.status) {
                            "done" -> {
                                stopPolling()
                                val text = r.result.ifBlank { "Done." }
                                val ticket = if (r.ticket.isBlank()) "" else "\nTicket ${r.ticket}"
                                showRequest("$text$ticket", bad = false)
                            }
                            "failed" -> {
                                stopPolling()
                                showRequest(
                                    r.result.ifBlank { "The car park could not do it." },
                                    bad = true,
                                )
                            }
                            "expired" -> {
                                stopPolling()
                                // Once taken, the request may have been carried
                                // out even though no answer came back.
                                showRequest(
                                    if (sawTaken)
                                        "The car park took it, but its answer did not come back. " +
                                        "It may have been done - check the barrier or the console " +
                                        "before sending it again."
                                    else
                                        "Expired: the car park did not collect it in time. " +
                                        "Nothing changed.",
                                    bad = true,
                                )
                            }
                            else -> {
                                // The deadline only applies to unsettled statuses; a done, failed
                                // or expired answer is shown even when it arrives late.
                                if (System.currentTimeMillis() > until) {
                                    stopPolling()
                                    showRequest(
                                        "No answer yet. Check again from the console.",
                                        bad = true,
                                    )
                                } else {
                                    // Any other unsettled status keeps polling every 2 s without
                                    // changing the text.
                                    if (r.status == "taken") {
                                        sawTaken = true
                                        showRequest("The car park has it and is working on it\u2026", bad = false)
                                    }
                                    poll.postDelayed(this, 2_000)
                                }
                            }
                        }
                    }
                }.start()
            }
        }
        polling = runnable
        // The first check comes 1.5 s after sending; later ones are posted by the runnable itself.
        poll.postDelayed(runnable, 1_500)
    }

    private fun stopPolling() {
        // Removing the pending post stops further ticks; a check already running is dropped by the
        // identity test in follow().
        polling?.let { poll.removeCallbacks(it) }
        polling = null
    }

    /**
     * The request line is a separate view from the message line, so pane() and hideMessage() leave
     * it as it is.
     */
    private fun showRequest(text: String, bad: Boolean) {
        ui.txtRequest.text = text
        ui.txtRequest.setTextColor(
            ContextCompat.getColor(this, if (bad) R.color.bad else R.color.text)
        )
        ui.txtRequest.visibility = View.VISIBLE
    }

    private fun failed(e: Exception) {
        // A session that is no longer valid sends the operator back to the
        // sign-in screen.
        if (e is CloudApi.CloudError && e.kind == CloudApi.CloudError.Kind.SIGN_IN) {
            stopPolling()
            api = null
            site = null
            showSignIn()
        }
        // The message comes after showSignIn() because pane() hides the message view.
        message(explain(e), bad = true)
    }

    /**
     * A CODE error tells apart a wrong code from a missing one by e.need; other exceptions show
     * only their class name.
     */
    private fun explain(e: Exception): String = when (e) {
        is CloudApi.CloudError -> when (e.kind) {
            CloudApi.CloudError.Kind.CODE ->
                if (e.need == "bad_code") "That code is not right. Type the current one."
                else "Type the code from your authenticator app."
            else -> e.message ?: "The cloud refused that."
        }
        else -> "Something went wrong: ${e.javaClass.simpleName}"
    }

    // ---- plumbing -----------------------------------------------------------

    private fun <T> work(job: () -> T, ok: (T) -> Unit, fail: (Exception) -> Unit) {
        // ok and fail run on the UI thread after busy(false), so a callback that starts more work
        // can turn the indicator back on.
        Thread {
            try {
                val result = job()
                runOnUiThread { busy(false); ok(result) }
            } catch (e: Exception) {
                runOnUiThread { busy(false); fail(e) }
            }
        }.start()
    }

    /**
     * Exactly one pane is visible afterwards, and any earlier message is hidden with the switch.
     */
    private fun pane(show: View) {
        ui.paneSignIn.visibility = if (show === ui.paneSignIn) View.VISIBLE else View.GONE
        ui.paneSites.visibility = if (show === ui.paneSites) View.VISIBLE else View.GONE
        ui.paneWork.visibility = if (show === ui.paneWork) View.VISIBLE else View.GONE
        hideMessage()
    }

    private fun busy(on: Boolean) {
        ui.busy.visibility = if (on) View.VISIBLE else View.GONE
    }

    /**
     * The colour tells good from bad; the text stays until hideMessage() or another pane switch.
     */
    private fun message(text: String, bad: Boolean) {
        ui.txtMessage.text = text
        ui.txtMessage.setTextColor(
            ContextCompat.getColor(this, if (bad) R.color.bad else R.color.good)
        )
        ui.txtMessage.visibility = View.VISIBLE
    }

    private fun hideMessage() { ui.txtMessage.visibility = View.GONE }
}
