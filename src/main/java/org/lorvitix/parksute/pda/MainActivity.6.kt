/*
 * Runs the PDA lane's main screen: it dispatches picked actions, shows plate-lookup dialogs,
 * admits vehicles through `PosApi` and prints the resulting tickets. Admission first needs a
 * logged-in `api`, then runs `client.admit` through `work` with a success and a failure handler.
 * Success either reports an already-parked vehicle (with an optional reprint) or reports the new
 * admission. For non-members it then passes the admission to `printTicket`, which sends it to the
 * destination `printDestination` picks.
 */
package org.lorvitix.parksute.pda

import android.bluetooth.BluetoothDevice
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.lorvitix.parksute.pda.databinding.ActivityMainBinding

/** The PDA lane's main screen. */
internal class MainActivity : AppCompatActivity() {
    /**
     * A null value sends `admit` to `showLogin` instead of calling the server.
     */
    private var api: PosApi? = null
    private lateinit var ui: ActivityMainBinding

    /** Where a ticket gets printed: the handheld's paired printer, the booth, or nowhere. */
    private sealed class Where {
        class Handheld(val device: BluetoothDevice) : Where()
        object Booth : Where()
        object Nowhere : Where()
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
        work({ client.admit(plate, opens, whileFull) }, { a ->
            if (a.alreadyParked) {
                message(a.note ?: "That vehicle is already parked.", true)
                // A gate error shows a second message, prefixed by the note or by "Already
                // parked.".
                a.gateError?.let { message("${a.note ?: "Already parked."} Gate: $it", true) }
                // A reprint is offered only when the server returned ticket text and a positive
                // session id.
                if (a.ticket.isNotBlank() && a.sessionId > 0) {
                    // Copied into locals so that the dialog's button listener reprints this
                    // admission's values.
                    val copy = a.sessionId
                    val paper = a.ticket

                    AlertDialog.Builder(this)
                        .setTitle("Already parked")
                        .setMessage(
                            (a.note ?: "This vehicle is already parked - no new ticket issued.")
                                + System.lineSeparator()
                                + System.lineSeparator()
                                + "Ticket $paper. If the driver has no ticket, print a copy.",
                        )
                        .setPositiveButton("Reprint ticket") { _, _ ->
                            reprintTicket(copy, paper)
                        }
                        .setNegativeButton("Close", null)
                        .show()
                }
                return@work
            }
            // Members get a line naming who was admitted and why, with no ticket; others get the
            // plate and ticket number.
            val said = if (a.member) {
                "Admitted ${a.who ?: a.plate} (${a.decisionNote ?: a.sessionType}) — no ticket needed"
            } else {
                "Admitted ${a.plate} — ticket ${a.ticket}" +
                    (a.who?.let { " · $it" } ?: "") +
                    (a.decisionNote?.let { dn -> (a.who?.let { dn } ?: null)?.let { " · $it" } ?: "" } ?: "")
            }
            message(said, false)
            // The gate error repeats the admission text so that the operator still sees what was
            // admitted.
            a.gateError?.let { message("$said. Gate: $it", true) }
            // Members are never printed a ticket.
            if (!a.member) printTicket(a)
            clearVehicle()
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
                val printer = where.device
                val ticket = paper
                val bytes = Printer.ticket(
                    number = ticket,
                    plate = a.plate,
                    issuedEpochSeconds = a.entryTime,
                    body = a.header,
                    footer = a.footer,
                    qr = a.qr,
                )
                // Success shows nothing; only a failed print tells the operator anything.
                work({ Printer.print(printer, bytes) }, {
                }, { e ->
                    // The ticket was already issued, so the operator writes its number down.
                    message("Ticket $ticket issued — the print failed (${e.message}). Write it down.", true)
                })
            }
        }
    }

}
