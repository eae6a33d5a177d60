/*
 * Wraps the cloud's sign-in and handheld endpoints behind blocking calls that return parsed data
 * classes. Every request goes through call, which sends it via send and accepts only bodies whose
 * ok flag is true. On a bare 401, call asks renew to trade the refresh token for a new pair, then
 * retries exactly once. The access and refresh tokens are shared state: login and renew set them,
 * and signOut or a dead refresh token clears them. Login must succeed before any authenticated
 * endpoint, or call throws a SIGN_IN error, and every failure surfaces as CloudError, whose kind
 * tells callers how to react.
 */
package org.lorvitix.parksute.pda

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTPS client for the cloud endpoints this app needs.
 *
 * The body's `ok` flag is the real outcome; HTTP status 401 without a
 * `need` means the access token has expired and is silently refreshed
 * once. Failures throw [CloudApi.CloudError] with a human message.
 */
class CloudApi(baseUrl: String) {

    /**
     * Trailing slashes are stripped so that "$base/$path" in send never doubles the slash. Plain
     * http is accepted only for the three local prefixes listed; anything else fails the require
     * with IllegalArgumentException at construction.
     */
    val base = baseUrl.trim().trimEnd('/').also {
        require(it.startsWith("https://") ||
                it.startsWith("http://127.0.0.1") ||
                it.startsWith("http://10.0.2.2") ||
                it.startsWith("http://localhost")) {
            "The cloud address must start with https://"
        }
    }

    /**
     * Volatile because renew may install tokens on one thread while another reads them in call.
     * Access goes in the Bearer header; refresh is only ever sent to the refresh action.
     */
    @Volatile private var access: String? = null
    @Volatile private var refresh: String? = null
    /**
     * Signed-in status follows the refresh token, not the access token, since an expired access
     * token can still be renewed.
     */
    val signedIn: Boolean get() = refresh != null
    /**
     * Display name from the last login, blank after signOut.
     */
    var who: String = ""
        private set

    /** Returns the account's display name. Throws on any refusal. */
    fun login(email: String, password: String, code: String, device: String): String {
        // Sent with auth = false because no token exists yet; a refusal naming need code or
        // bad_code becomes a CODE error.
        val b = call("owner/auth.php",
            json("action" to "login", "email" to email.trim(), "password" to password,
                "code" to code.trim(), "device" to device), auth = false)
        access = b.getString("access_token")
        refresh = b.getString("refresh_token")
        // Falls back to the email when the response has no name.
        who = b.optString("name", email)
        return who
    }

    fun signOut() {
        // Best-effort revocation; the local tokens go regardless.
        try { if (access != null) call("owner/auth.php", json("action" to "logout"),
            auth = true, retryOn401 = false) } catch (_: Exception) {}
        // With access cleared, any later authenticated call throws SIGN_IN before sending
        // anything.
        access = null; refresh = null; who = ""
    }

    /**
     * Trade the refresh token for a fresh pair. Synchronized so that
     * concurrent 401s funnel through one call.
     * Return true = a new pair is installed (a request retry is
     * worth an attempt). Return false when the refresh is refused or
     * no refresh token is held. Only an unreachable-cloud CloudError
     * propagates.
     */
    @Synchronized
    private fun renew(failedToken: String?): Boolean {
        // If access differs from the token that just failed, another thread renewed while this one
        // waited on the lock, so the caller may retry without a second refresh round-trip. With
        // access null, the check is skipped and a refresh is attempted.
        if (access != null && access != failedToken) return true   // another thread renewed
        val r = refresh ?: return false
        try {
            // auth = false and retryOn401 = false keep this call from recursing back into renew.
            val b = call("owner/auth.php",
                json("action" to "refresh", "refresh_token" to r),
                auth = false, retryOn401 = false)
            access = b.getString("access_token")
            refresh = b.getString("refresh_token")
        } catch (e: CloudError) {
            // Unreachable is rethrown so the caller sees a network message, not a false sign-in
            // failure; other kinds such as REFUSED leave both tokens in place.
            if (e.kind == CloudError.Kind.UNREACHABLE) throw e
            else if (e.kind == CloudError.Kind.SIGN_IN) {        // refresh token dead: force re-login
                access = null; refresh = null
            }
            return false
        } catch (e: JSONException) {
            return false            // garbage response: give up cleanly
        }
        return true
    }

    // ── handheld endpoints ───────────────────────────────────────────

    data class Site(
        val id: Long, val name: String,
        val freshness: String, val freshnessLabel: String,
        val canValidate: Boolean, val validationOnPlan: Boolean,
        val validationArmed: Boolean, val validationReachable: Boolean,
        val canGate: Boolean, val gatesArmed: Boolean,
        val gatesReachable: Boolean, val gates: List<String>
    ) {
        /** Why this action is unavailable here, or null if it may run. */
        fun validationBlock(): String? = when {
            // Checks run in a fixed order, so the message names the most basic obstacle; a site
            // off plan reports the plan even when the user also lacks the role.
            !validationOnPlan -> "Ticket validation is not part of this car park's plan."
            !canValidate      -> "Validation needs a Manager or above."
            !validationArmed  -> "This car park has not switched cloud validation on."
            !validationReachable -> "The car park's main computer has not checked in recently."
            else -> null
        }
        /**
         * An empty gate list is checked last, so it is only reported once control would otherwise
         * be allowed.
         */
        fun gateBlock(): String? = when {
            !canGate            -> "Barriers need the Admin tier."
            !gatesArmed         -> "This car park has not switched remote gate control on."
            !gatesReachable     -> "The car park's main computer has not checked in recently."
            gates.isEmpty()     -> "This car park reports no gates."
            else -> null
        }
    }

    fun sites(): List<Site> {
        // A null body makes send issue a GET; a missing sites array yields an empty list rather
        // than an error.
        val b = call("owner/handheld.php?action=sites", null)
        val arr = b.optJSONArray("sites") ?: JSONArray()
        return (0 until arr.length()).map { siteFrom(arr.getJSONObject(it)) }
    }

    /**
     * getJSONObject throws JSONException if the response has no status object.
     */
    fun status(siteId: Long): Site =
        siteFrom(post("status", siteId).getJSONObject("status"))

    /**
     * paid is null when the server omits it or sends null, so callers can tell unknown from false;
     * entry and exit hold only the local form, blank when absent.
     */
    data class Record(
        val ticket: String, val plate: String, val type: String,
        val status: String, val inside: Boolean, val paid: Boolean?,
        val entry: String, val exit: String
    )

    fun parked(siteId: Long): List<Record> {
        // A missing parked array gives null, which records turns into an empty list.
        val arr = post("parked", siteId).optJSONArray("parked")
        return records(arr)
    }

    /**
     * asOf and bookingCode are blank rather than null when the server leaves them out.
     */
    data class Lookup(
        val records: List<Record>, val asOf: String,
        val bookingCode: String, val booking: Booking?
    )
    data class Booking(
        val code: String, val plate: String, val status: String,
        val starts: String, val ends: String, val test: Boolean
    )

    fun lookup(siteId: Long, q: String): Lookup {
        val b = post("lookup", siteId) { o -> o.put("q", q) }
        val bk = b.optJSONObject("booking")
        return Lookup(
            records(b.optJSONArray("records")),
            b.optJSONObject("as_of")?.optString("local") ?: "",
            if (b.isNull("booking_code")) "" else b.optString("booking_code"),
            bk?.let {
                // optString renders a JSON null as "null", so plate goes through nullless to
                // become blank; test defaults to false.
                Booking(it.optString("code"), it.optString("plate").nullless(),
                    it.optString("status"),
                    it.optJSONObject("starts")?.optString("local") ?: "",
                    it.optJSONObject("ends")?.optString("local") ?: "",
                    it.optBoolean("test"))
            })
    }

    /** State of a queued validation or gate command. */
    data class Request(val id: Long, val status: String, val result: String, val ticket: String) {
        /**
         * Polling should stop once finished is true; any other status, including an unknown one,
         * counts as still pending.
         */
        val finished get() = status == "done" || status == "failed" || status == "expired"
    }

    /** Asks the park to verify a ticket remotely. Returns the request id
     *  for [validationStatus] to poll. */
    fun validate(siteId: Long, q: String, reason: String, remove: Boolean): Long =
        post("validate", siteId) { o -> o.put("q", q).put("reason", reason).put("remove", remove) }.getLong("id")

    /**
     * The id is echoed from the argument rather than read back; result and ticket stay blank until
     * the server fills them.
     */
    fun validationStatus(siteId: Long, id: Long): Request {
        val r = post("validation_status", siteId) { o -> o.put("id", id) }.getJSONObject("request")
        return Request(id, r.optString("status"), r.optString("result").nullless(), r.optString("ticket").nullless())
    }

    /** Queues a gate command at the park.
     *  Returns the command id for [gateStatus] to poll. */
    fun gate(siteId: Long, gate: String, command: String): Long =
        post("gate", siteId) { o -> o.put("gate", gate).put("command", command) }.getLong("id")

    /**
     * Gate commands carry no ticket, so that field is always blank here.
     */
    fun gateStatus(siteId: Long, id: Long): Request {
        val c = post("gate_status", siteId) { o -> o.put("id", id) }.getJSONObject("command")
        return Request(id, c.optString("status"), c.optString("result").nullless(), "")
    }

    // ── internals ────────────────────────────────────────────────────

    private fun String.nullless() = if (this == "null") "" else this

    /**
     * Missing validation or gates objects become empty ones, so every flag falls back to false,
     * except on_plan, which defaults to true. site_id, read with getLong, is the one required
     * field.
     */
    private fun siteFrom(o: JSONObject): Site {
        val v = o.optJSONObject("validation") ?: JSONObject()
        val g = o.optJSONObject("gates") ?: JSONObject()
        val list = g.optJSONArray("list") ?: JSONArray()
        return Site(o.getLong("site_id"), o.optString("name"),
            o.optString("freshness"), o.optString("freshness_label"),
            v.optBoolean("allowed"), v.optBoolean("on_plan", true),
            v.optBoolean("armed"), v.optBoolean("reachable"),
            g.optBoolean("allowed"), g.optBoolean("armed"),
            g.optBoolean("reachable"),
            (0 until list.length()).map { list.getString(it) })
    }

    private fun records(arr: JSONArray?): List<Record> {
        // A null array returns early with an empty list.
        return (arr ?: return emptyList()).let { a ->
            (0 until a.length()).map { i ->
                val r = a.getJSONObject(i)
                // For example, status "Active" with exit null and no inside key counts as inside,
                // while the same record with an exit object does not.
                Record(r.optString("ticket").nullless(), r.optString("plate").nullless(),
                    r.optString("type").nullless(), r.optString("status").nullless(),
                    // The server's "inside" flag rules when present; otherwise
                    // an Active record without an exit counts as inside.
                    r.optBoolean("inside",
                        r.optString("status") == "Active" && r.isNull("exit")),
                    if (r.has("paid") && !r.isNull("paid")) r.getBoolean("paid") else null,
                    r.optJSONObject("entry")?.optString("local") ?: "",
                    r.optJSONObject("exit")?.optString("local") ?: "")
            }
        }
    }

    /**
     * All handheld POSTs share one path. more adds endpoint fields after action and site_id are
     * set, and its default adds nothing.
     */
    private fun post(action: String, siteId: Long, more: (JSONObject) -> Unit = {}): JSONObject =
        call("owner/handheld.php",
            json("action" to action, "site_id" to siteId).also(more))

    /**
     * One HTTPS call. Returns the decoded body when `ok` is true,
     * otherwise throws [CloudError] with the cloud's own message.
     */
    private fun call(path: String, body: JSONObject?, auth: Boolean = true,
                     retryOn401: Boolean = true): JSONObject {
        // The token is captured before sending so renew can later tell whether another thread has
        // already replaced it.
        val token = if (auth) access else null
        if (auth && token == null) throw CloudError("Sign in first.", CloudError.Kind.SIGN_IN)
        val (status, b) = send(path, body, token)
        // Success is judged by ok alone, so a 200 with ok false still falls through to the error
        // mapping.
        if (b.optBoolean("ok", false)) return b

        val msg = b.optString("error", "The cloud refused that.")
        val need = b.optString("need", "")

        // 401 = access token expired/revoked: renew once and retry.
        // A 401 that names a need is a real refusal, not expiry.
        if (status == 401 && auth && retryOn401 && need == "" && renew(token))
            // The retry passes retryOn401 = false, so a second 401 maps to SIGN_IN instead of
            // looping.
            return call(path, body, auth, retryOn401 = false)

        // need is checked before status, so a 401 with need "code" is a CODE error, not a sign-in
        // failure; status 403 with no need becomes REFUSED.
        throw when {
            need == "code" || need == "bad_code" -> CloudError(msg, CloudError.Kind.CODE, need)
            need == "plan" -> CloudError(msg, CloudError.Kind.PLAN, need)
            // ifBlank matters only when error is present but blank, since a missing error already
            // took the default message.
            status == 401 -> CloudError(msg.ifBlank { "Sign in again." }, CloudError.Kind.SIGN_IN, need)
            status == 404 -> CloudError(msg, CloudError.Kind.NOT_FOUND, need)
            else -> CloudError(msg, CloudError.Kind.REFUSED, need)
        }
    }

    private fun send(path: String, body: JSONObject?, token: String?): Pair<Int, JSONObject> {
        // Any exception while opening or writing the request, such as a refused connection or a
        // connect timeout, is reported as UNREACHABLE.
        val conn = try {
            (URL("$base/$path").openConnection() as HttpURLConnection).apply {
                requestMethod = if (body == null) "GET" else "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Writing the body connects, which is why it sits inside the reachability try.
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
        } catch (e: Exception) {
            throw CloudError("Cannot reach the Lotwise cloud. Check the mobile data or Wi-Fi.",
                CloudError.Kind.UNREACHABLE)
        }
        val text: String
        val status: Int
        try {
            status = conn.responseCode
            // Error statuses carry their JSON body on errorStream; a null stream gives empty text,
            // which then fails parsing below.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: Exception) {
            throw CloudError("The cloud stopped responding part-way through. Try again.",
                CloudError.Kind.UNREACHABLE)
        } finally {
            // Runs even when reading fails, so the connection is released on every path.
            conn.disconnect()
        }
        return try {
            // Text that is not a JSON object, including an empty body, becomes REFUSED rather than
            // UNREACHABLE because the server did answer.
            status to JSONObject(text)
        } catch (e: Exception) {
            throw CloudError("The cloud sent something this app could not read.", CloudError.Kind.REFUSED)
        }
    }

    /**
     * need keeps the server's raw value, so callers can tell code from bad_code within the CODE
     * kind.
     */
    class CloudError(message: String, val kind: Kind, val need: String = "") : Exception(message) {
        enum class Kind { UNREACHABLE, SIGN_IN, CODE, NOT_FOUND, PLAN, REFUSED }
    }
}

/**
 * Pairs are put in order, so a repeated key keeps its last value.
 */
private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    for ((k, v) in pairs) put(k, v)
}
