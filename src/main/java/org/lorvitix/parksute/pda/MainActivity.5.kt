/*
 * Lets an operator pick which barrier to control, send actions to it, and look up a scanned ticket
 * or typed plate. The selection is held in lane and gateLaneId. rebuildGateChoices repairs it,
 * switchLane cycles it, and drive and gateTitle read it. Every server call goes through work with
 * a success and a failure callback, and a missing api or a signed-out error leads to showLogin. A
 * lookup tries the vehicle first, then near-match candidates, and finally a misread pick,
 * notInside or offerAdmit.
 */
package org.lorvitix.parksute.pda

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.lorvitix.parksute.pda.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private var api: PosApi? = null
    private lateinit var ui: ActivityMainBinding
    /**
     * Side of the selected barrier, "entry" or "exit". Together with gateLaneId it identifies one
     * GateChoice, and a lane id of 0 means no specific lane.
     */
    internal var lane: String = "entry"

    /**
     * Entry lane remembered across rebuilds and preferred when the current selection disappears;
     * switchLane updates it whenever an entry lane with an id is chosen.
     */
    internal var entryLaneId = 0
    private var gateLaneId = 0
    private var gates = emptyList<String>()
    private var gateChoices = emptyList<GateChoice>()
    private var lanes = emptyList<PosApi.EntryLane>()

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
        if (choices.none { it.side == lane && it.laneId == gateLaneId }) {
            val preferred = choices.firstOrNull { it.side == "entry" && it.laneId == entryLaneId && entryLaneId > 0 }
                ?: choices.firstOrNull { it.side == lane }
                ?: choices.first()
            lane = preferred.side
            gateLaneId = preferred.laneId
        }

        // ExitLaneChoice.laneId is updated only when an exit choice with an id exists. While exit
        // is selected it must be the selected lane; otherwise the first exit lane is used.
        choices.firstOrNull { it.side == "exit" && it.laneId > 0 && (lane != "exit" || it.laneId == gateLaneId) }
            ?.let { ExitLaneChoice.laneId = it.laneId }

        ui.cardGates.visibility = View.VISIBLE
        ui.btnGateSwitch.visibility = if (choices.size > 1) View.VISIBLE else View.GONE
        showLane()
    }

    private fun gateTitle(): String {
        val name = gateChoices.firstOrNull { it.side == lane && it.laneId == gateLaneId }?.name ?: ""
        val title = lane.replaceFirstChar { it.uppercase() }
        // For example, lane "exit" with lane name "B" gives "Exit barrier · B", and a blank name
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
        val index = choices.indexOfFirst { it.side == lane && it.laneId == gateLaneId }
        val next = choices[(index + 1) % choices.size]
        lane = next.side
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
            { e -> message(explain(e), true); if (isSignedOut(e)) showLogin() },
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
            { client.gate(lane, action, overrideFull = evenIfFull, laneId = laneId) },
            { full: PosApi.ParkFull? ->
                if (full != null) {
                    // A non-null ParkFull means the car park is full. The dialog offers a repeat
                    // with evenIfFull set to true.
                    warnFullOpen(full)
                } else {
                    message("$title: $action sent.", false)
                }
            },
            { e -> message(explain(e), true); if (isSignedOut(e)) showLogin() },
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
        val atExit = (side ?: if (gateChoices.isNotEmpty()) lane else null) == "exit"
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
                        { err -> message(explain(err), true); if (isSignedOut(err)) showLogin() },
                    )
                } else {
                    message(explain(e), true)
                    if (isSignedOut(e)) showLogin()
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
            { e -> message(explain(e), true); if (isSignedOut(e)) showLogin() },
        )
    }
}
