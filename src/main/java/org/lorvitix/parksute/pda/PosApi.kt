/*
 * Wraps the car park main computer's handheld endpoints behind blocking calls that return parsed
 * data classes. Every request goes through call, which sends the device token and id, the paper
 * width and, once login has set it, the operator's session, and accepts only bodies whose ok flag
 * is true. Every failure surfaces as PosError, whose kind tells callers how to react; a car that
 * is not parked surfaces as NotRecognised.
 */
package org.lorvitix.parksute.pda

import java.net.HttpURLConnection
import java.net.URL
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * LAN client for the main computer. Calls block, so callers run them off the UI thread.
 */
class PosApi(serverUrl: String, private val deviceToken: String, private val deviceId: Int) {

    private val base = serverUrl.trim().trimEnd('/')

    /** Receipt paper width in characters, sent with each call. */
    @Volatile var paperColumns = 32

    /** The operator's session: set by login, cleared by logout. */
    @Volatile private var session: String? = null

    /** Returns the car park's name; a refused pairing throws. */
    fun ping(): String = call("ping", null).getString("car_park")

    /** Returns the operator's name. */
    fun login(user: String, password: String): String {
        val b = call("login", json("user" to user, "password" to password))
        session = b.getString("session")
        return b.optString("name", user)
    }

    fun logout() {
        try { call("logout", JSONObject()) } finally { session = null }
    }

    /** The receipt logo in the text form Printer.logoBytes reads, or null. */
    fun logo(): String? = call("logo", null).str("logo")

    data class ShiftInfo(
        val known: Boolean, val open: Boolean, val canStart: Boolean, val supervisor: Boolean,
        val renew: Boolean, val code: String, val since: String, val cash: Double, val card: Double,
        val openingBalance: Double, val blockedBy: String?,
    )

    fun shift(): ShiftInfo = call("shift", null).let {
        ShiftInfo(it.optBoolean("known"), it.optBoolean("open"), it.optBoolean("can_start"),
            it.optBoolean("supervisor"), it.optBoolean("renew"), it.optString("code"),
            it.optString("since"), it.optDouble("cash", 0.0), it.optDouble("card", 0.0),
            it.optDouble("opening_balance", 0.0), it.str("blocked_by"))
    }

    fun startShift(opening: Double) { call("shift/start", json("opening" to opening)) }

    /** Returns the server's summary of the ended shift. */
    fun endShift(counted: Double, reason: String): String =
        call("shift/end", json("counted" to counted, "reason" to reason)).getString("summary")

    // ── lanes and barriers ──────────────────────────────────────────────

    fun gates(): List<String> = call("gates", null).getJSONArray("gates").let { a ->
        (0 until a.length()).map { a.getString(it) }
    }

    /** The car park was full, so the barrier was left shut. */
    data class ParkFull(val parked: Int, val capacity: Int) {
        fun warning(lane: String?): String =
            "The car park is full: $parked cars parked, $capacity spaces" +
                (lane?.let { " (at $it)" } ?: "") + "."
    }

    /** Sends a barrier command; returns ParkFull instead when an entry would open on a full car park. */
    fun gate(side: String, action: String, overrideFull: Boolean = false, laneId: Int): ParkFull? =
        call("gate", json("side" to side, "action" to action, "override_full" to overrideFull,
            "lane_id" to laneId)).optJSONObject("full")?.let { ParkFull(it.getInt("parked"), it.getInt("capacity")) }

    data class EntryLane(
        val id: Int, val name: String, val isEntry: Boolean, val isExit: Boolean,
        val entryGate: Boolean?, val exitGate: Boolean?, val gate: String,
    )

    fun entryLanes(): List<EntryLane> = call("lanes", null).getJSONArray("lanes").objects().map {
        EntryLane(it.getInt("id"), it.optString("name"), it.optBoolean("is_entry"), it.optBoolean("is_exit"),
            it.bool("entry_gate"), it.bool("exit_gate"), it.optString("gate"))
    }

    data class BarrierLane(
        val laneId: Int, val gate: String, val name: String, val type: String,
        val held: Boolean, val car: BarrierCar?,
    )
    data class BarrierCar(
        val plate: String, val readId: Long?, val what: String, val alert: Boolean,
        val noRecord: Boolean, val posBadge: String?, val seconds: Int, val visit: Visit?,
    )
    data class Visit(val sessionId: Long, val due: Double, val paid: Boolean)

    /** Every lane with the car standing at it, if any. */
    fun barrier(): List<BarrierLane> = call("barrier", null).getJSONArray("lanes").objects().map { l ->
        BarrierLane(l.getInt("lane_id"), l.optString("gate"), l.optString("name"), l.optString("type"),
            l.optBoolean("held"), l.optJSONObject("car")?.let { c ->
                BarrierCar(c.optString("plate"), if (c.isNull("read_id")) null else c.getLong("read_id"),
                    c.optString("what"), c.optBoolean("alert"), c.optBoolean("no_record"),
                    c.str("pos_badge"), c.optInt("seconds"), c.optJSONObject("visit")?.let {
                        Visit(it.getLong("session_id"), it.optDouble("due", 0.0), it.optBoolean("paid"))
                    })
            })
    }

    /** A plate read at a lane, newest first. */
    data class LiveRow(
        val id: Long, val plate: String, val lane: String, val time: String, val what: String,
        val sessionId: Long?, val due: Double, val picture: Boolean,
    )

    fun live(): List<LiveRow> = call("live", null).getJSONArray("rows").objects().map {
        LiveRow(it.getLong("id"), it.optString("plate"), it.optString("lane"), it.optString("time"),
            it.optString("what"), if (it.isNull("session_id")) null else it.getLong("session_id"),
            it.optDouble("due", 0.0), it.optBoolean("picture"))
    }

    /** The picture of a plate read (PNG bytes), or null when there is none. */
    fun picture(readId: Long): ByteArray? =
        call("picture", json("read_id" to readId)).str("image")?.let { Base64.decode(it, Base64.DEFAULT) }

    // ── cars ────────────────────────────────────────────────────────────

    data class PayMethod(val code: String, val name: String, val isCard: Boolean)

    data class Vehicle(
        val sessionId: Long, val plate: String, val ticket: String, val type: String,
        val minutes: Int, val total: Double, val vat: Double, val vatMode: String,
        val priorBalance: Double, val thisVisit: Double, val alreadyPaid: Boolean,
        val validated: Boolean, val validatedBy: String?, val withinGrace: Boolean,
        val validationNote: String?, val methods: List<PayMethod>, val tillListsMethods: Boolean,
        val canRelease: Boolean, val lostTicket: Boolean, val canValidate: Boolean,
        val canRemove: Boolean, val discountAllowed: Boolean, val partialAllowed: Boolean,
        val paid: Receipt?,
    )

    data class Candidate(val sessionId: Long, val plate: String, val type: String, val member: Boolean, val entryTime: String)

    data class Receipt(
        val plate: String, val ticket: String, val entryTime: String, val paidAt: String,
        val gross: Double, val vat: Double, val vatMode: String, val total: Double, val method: String,
        val tendered: Double?, val change: Double?, val receiptNumber: String, val paymentNumber: String,
        val invoiceNumber: String, val servedBy: String, val lines: List<String>, val lostTicket: Boolean,
    )

    data class Admission(
        val alreadyParked: Boolean, val note: String?, val gateError: String?, val ticket: String,
        val sessionId: Long, val member: Boolean, val who: String?, val decisionNote: String?,
        val sessionType: String, val plate: String, val entryTime: String,
        val header: List<String>, val footer: List<String>, val qr: String,
    )

    data class Released(val plate: String, val reason: String, val gateError: String?)

    /** A lost-ticket price: [before] is what a discount comes off, [total] what is charged. */
    data class LostQuote(val before: Double, val total: Double, val text: String)

    /** The car parked under a plate or ticket number; throws NotRecognised when none is. */
    fun vehicle(q: String): Vehicle = vehicleFrom(call("vehicle", json("q" to q)).getJSONObject("vehicle"))

    fun findVehicle(plate: String): Vehicle? = try { vehicle(plate) } catch (_: NotRecognised) { null }

    /** Parked cars whose plate is close to a misread one. */
    fun candidates(q: String): List<Candidate> = call("candidates", json("q" to q)).getJSONArray("candidates").objects().map {
        Candidate(it.getLong("session_id"), it.optString("plate"), it.optString("type"),
            it.optBoolean("member"), it.optString("entry_time"))
    }

    /** Takes a near match for the misread [read] and returns its car. */
    fun pickSession(sessionId: Long, read: String): Vehicle =
        vehicleFrom(call("pick", json("session_id" to sessionId, "read" to read)).getJSONObject("vehicle"))

    fun admit(plate: String, opensGate: Boolean, whileFull: Boolean = false, laneId: Int): Admission =
        call("admit", json("plate" to plate, "opens_gate" to opensGate, "while_full" to whileFull,
            "lane_id" to laneId)).let {
            Admission(it.optBoolean("already_parked"), it.str("note"), it.str("gate_error"),
                it.optString("ticket"), it.optLong("session_id"), it.optBoolean("member"), it.str("who"),
                it.str("decision_note"), it.optString("session_type"), it.optString("plate"),
                it.optString("entry_time"), it.strings("header"), it.strings("footer"), it.optString("qr"))
        }

    /** Validates the visit, or removes its validation; returns the server's words. */
    fun validate(sessionId: Long, reason: String?, remove: Boolean): String =
        call("validate", json("session_id" to sessionId, "reason" to reason, "remove" to remove)).getString("message")

    /** Validates with [reason] and returns the car as it stands now; an empty reason only reloads it. */
    fun validate(sessionId: Long, plate: String, reason: String): Vehicle =
        vehicleFrom(call("validate", json("session_id" to sessionId, "plate" to plate, "reason" to reason))
            .getJSONObject("vehicle"))

    /**
     * Takes a payment of the [expected] total (less [discount]), or [part] of it. A total that no
     * longer matches the server's is refused with `owed` in the error body.
     */
    fun pay(
        sessionId: Long, method: String, tendered: Double?, expected: Double,
        reference: String?, discount: Double = 0.0, discountReason: String? = null,
        part: Double? = null,
    ): Receipt = receiptFrom(call("pay", json("session_id" to sessionId, "method" to method,
        "tendered" to tendered, "expected" to expected, "reference" to reference, "discount" to discount,
        "discount_reason" to discountReason, "part" to part, "exit_lane_id" to ExitLaneChoice.laneId))
        .getJSONObject("receipt"))

    fun release(sessionId: Long): Released =
        call("release", json("session_id" to sessionId, "exit_lane_id" to ExitLaneChoice.laneId)).let {
            Released(it.optString("plate"), it.optString("reason"), it.str("gate_error"))
        }

    fun quoteLost(sessionId: Long, method: String, discount: Double, reason: String?): LostQuote =
        call("lost/quote", json("session_id" to sessionId, "method" to method, "discount" to discount,
            "discount_reason" to reason)).let {
            LostQuote(it.getDouble("before"), it.getDouble("total"), it.optString("text"))
        }

    /** Charges a lost ticket at its quoted [total]. */
    fun lostCharge(
        sessionId: Long, total: Double, tendered: Double?, method: String,
        reference: String?, discount: Double, reason: String?,
    ): Receipt = receiptFrom(call("lost/charge", json("session_id" to sessionId, "total" to total,
        "tendered" to tendered, "method" to method, "reference" to reference, "discount" to discount,
        "discount_reason" to reason, "exit_lane_id" to ExitLaneChoice.laneId)).getJSONObject("receipt"))

    fun payLostTicket(
        sessionId: Long, total: Double, m: PayMethod, reference: String?,
        discount: Double, discountReason: String?,
    ): Receipt = lostCharge(sessionId, total, null, m.code, reference, discount, discountReason)

    /** Asks the booth printer for a receipt (by payment number) or a ticket (by session). */
    fun boothPrint(kind: String, paymentNumber: String, sessionId: Long, isCopy: Boolean) {
        call("print", json("kind" to kind, "payment_number" to paymentNumber, "session_id" to sessionId,
            "copy" to isCopy))
    }

    // ── subscriptions and the parked list ───────────────────────────────

    /** A subscriber's plan; [price] is the fee of one period. */
    data class Subscription(
        val plate: String, val holder: String, val plan: String, val endDate: String,
        val price: Double, val methods: List<PayMethod>,
    )

    /** What a renewal returns: the new end date and the payment's receipt. */
    data class Renewed(val endDate: String, val receipt: Receipt?)

    /** A car parked now, with what it owes so far. */
    data class ParkedCar(val plate: String, val type: String, val entryTime: String, val owed: Double)

    /** The subscription under a plate, or null when there is none. */
    fun subscription(plate: String): Subscription? = try {
        call("subscription", json("plate" to plate)).getJSONObject("subscription").let { s ->
            Subscription(s.optString("plate"), s.optString("holder"), s.optString("plan"), s.optString("ends"),
                s.optDouble("price", 0.0), s.methods())
        }
    } catch (_: NotRecognised) { null }

    /** Pays [periods] periods of the subscription under [plate] by [method] (a PayMethod code). */
    fun renew(plate: String, periods: Int, method: String): Renewed =
        call("renew", json("plate" to plate, "periods" to periods, "method" to method)).let {
            Renewed(it.optString("ends"), it.optJSONObject("receipt")?.let(::receiptFrom))
        }

    fun parked(): List<ParkedCar> = call("parked", null).getJSONArray("cars").objects().map {
        ParkedCar(it.optString("plate"), it.optString("type"), it.optString("entry_time"), it.optDouble("owed", 0.0))
    }

    // ── internals ───────────────────────────────────────────────────────

    private fun vehicleFrom(o: JSONObject): Vehicle = Vehicle(
        o.getLong("session_id"), o.optString("plate"), o.optString("ticket"), o.optString("type"),
        o.optInt("minutes"), o.optDouble("total", 0.0), o.optDouble("vat", 0.0), o.optString("vat_mode"),
        o.optDouble("prior_balance", 0.0), o.optDouble("this_visit", 0.0), o.optBoolean("already_paid"),
        o.optBoolean("validated"), o.str("validated_by"), o.optBoolean("within_grace"),
        o.str("validation_note"), o.methods(), o.optBoolean("till_lists_methods"), o.optBoolean("can_release"),
        o.optBoolean("lost_ticket"), o.optBoolean("can_validate"), o.optBoolean("can_remove"),
        o.optBoolean("discount_allowed"), o.optBoolean("partial_allowed"), o.optJSONObject("paid")?.let(::receiptFrom))

    private fun receiptFrom(o: JSONObject): Receipt = Receipt(
        o.optString("plate"), o.optString("ticket"), o.optString("entry_time"), o.optString("paid_at"),
        o.optDouble("gross", 0.0), o.optDouble("vat", 0.0), o.optString("vat_mode"), o.optDouble("total", 0.0),
        o.optString("method"), o.dbl("tendered"), o.dbl("change"), o.optString("receipt_number"),
        o.optString("payment_number"), o.optString("invoice_number"), o.optString("served_by"),
        o.strings("lines"), o.optBoolean("lost_ticket"))

    private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)
    private fun JSONObject.dbl(k: String): Double? = if (isNull(k)) null else optDouble(k)
    private fun JSONObject.bool(k: String): Boolean? = if (isNull(k)) null else optBoolean(k)
    private fun JSONObject.strings(k: String): List<String> =
        optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    private fun JSONObject.methods(): List<PayMethod> = (optJSONArray("methods") ?: JSONArray()).objects().map {
        PayMethod(it.getString("code"), it.optString("name"), it.optBoolean("card"))
    }

    /**
     * One call to `/v1/<path>`: GET when [body] is null, else POST. Returns the decoded body when
     * `ok` is true, otherwise throws PosError with the server's own message.
     */
    private fun call(path: String, body: JSONObject?): JSONObject {
        val conn = try {
            (URL("$base/v1/$path").openConnection() as HttpURLConnection).apply {
                requestMethod = if (body == null) "GET" else "POST"
                connectTimeout = 8_000
                readTimeout = 15_000
                setRequestProperty("X-Device-Token", deviceToken)
                setRequestProperty("X-Device-Id", deviceId.toString())
                setRequestProperty("X-Paper-Columns", paperColumns.toString())
                session?.let { setRequestProperty("X-Session", it) }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
        } catch (e: Exception) {
            throw PosError("Cannot reach the main computer at $base. Check the Wi-Fi and the address.",
                PosError.Kind.UNREACHABLE)
        }
        val status: Int
        val text: String
        try {
            status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: Exception) {
            throw PosError("The main computer stopped responding. Try again.", PosError.Kind.UNREACHABLE)
        } finally {
            conn.disconnect()
        }
        val b = try { JSONObject(text) } catch (e: Exception) {
            throw PosError("The main computer sent something this app could not read.", PosError.Kind.REFUSED)
        }
        if (b.optBoolean("ok", false)) return b
        val msg = b.optString("error", "The main computer refused that.")
        throw when (status) {
            401 -> PosError(msg, PosError.Kind.SIGN_IN, b)
            404 -> NotRecognised(msg, b)
            else -> PosError(msg, PosError.Kind.REFUSED, b)
        }
    }

    /** [body] is the server's JSON error body, when it sent one. */
    open class PosError(message: String, val kind: Kind, val body: JSONObject? = null) : Exception(message) {
        enum class Kind { UNREACHABLE, SIGN_IN, NOT_FOUND, REFUSED }
    }

    /** No car is parked under what was looked up. */
    class NotRecognised(message: String, body: JSONObject) : PosError(message, Kind.NOT_FOUND, body)
}

/** A JSON body from [pairs]; a null value goes as JSON null. */
private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    for ((k, v) in pairs) put(k, v ?: JSONObject.NULL)
}
