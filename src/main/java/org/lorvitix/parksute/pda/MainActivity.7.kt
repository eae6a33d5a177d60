/*
 * Drives the handheld's parking checkout screen. It shows a looked-up vehicle's charge and picks
 * which pay, release, validate and reprint buttons appear. It also loads the site's lanes so staff
 * can choose the entry lane they stand at, and it asks for a reason before adding or removing a
 * validation. showVehicle stores the vehicle that askValidate later reads, and loadEntryLanes
 * fills entryLanes and may reset entryLaneId. withEntryLane, admitOpensGate and entryGateLaneId
 * then read that choice.
 */
package org.lorvitix.parksute.pda

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.lorvitix.parksute.pda.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var ui: ActivityMainBinding
    private lateinit var prefs: Prefs
    /**
     * While this is null, loadEntryLanes returns at once, so the lane lists stay empty.
     */
    private var api: PosApi? = null
    private var gates: List<String> = emptyList()
    private var lanes: List<PosApi.EntryLane> = emptyList()   // all of the site's lanes
    private var entryLanes: List<PosApi.EntryLane> = emptyList() // the lanes a car drives IN at
    /**
     * Zero or less means no lane is chosen, so withEntryLane may ask and admitOpensGate falls back
     * to the site-wide gates list.
     */
    private var entryLaneId = 0                        // which lane a car drives in at (0 = default)
    /**
     * askValidate does nothing until showVehicle has set this.
     */
    private var vehicle: PosApi.Vehicle? = null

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

}
