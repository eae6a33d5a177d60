/*
 * Keeps the device's settings in one private SharedPreferences file. Each property reads its key
 * on every get and writes it with apply() on every set, so this class holds no copy of its own.
 * Setters clean or clamp input before storing, and getters fall back to a default when a key is
 * absent. serverUrl goes through normaliseUrl on write, and isConfigured reads serverUrl and
 * deviceToken together.
 */
package org.lorvitix.parksute.pda

import android.content.Context
import android.content.SharedPreferences

/**
 * Endpoint/device state persisted in SharedPreferences.
 *  - server:   HTTP base URL, e.g. http://192.168.1.50:8420 (no trailing slash)
 *  - token:    device token
 *  - devid:    device id
 */
class Prefs(context: Context) {

    /**
     * Every Prefs built from any Context opens this same file name, so a value written through one
     * instance is read by another.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("parksute.pda", Context.MODE_PRIVATE)

    /**
     * The getter returns what normaliseUrl produced on the last write, never the raw text; blank
     * input is stored blank.
     */
    var serverUrl: String
        get() = sp.getString(KEY_SERVER, "") ?: ""
        set(v) = sp.edit().putString(KEY_SERVER, normaliseUrl(v)).apply()

    /**
     * Trimming means a token pasted with surrounding spaces or a newline is stored without them.
     */
    var deviceToken: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(v) = sp.edit().putString(KEY_TOKEN, v.trim()).apply()

    /**
     * Zero means unset: any value of zero or below is stored as 0, the same value an absent key
     * returns.
     */
    var deviceId: Int
        get() = sp.getInt(KEY_DEVID, 0)
        set(v) = sp.edit().putInt(KEY_DEVID, if (v > 0) v else 0).apply()

    /** Selected car park name. */
    var carPark: String
        get() = sp.getString(KEY_PARK, "") ?: ""
        set(v) = sp.edit().putString(KEY_PARK, v).apply()

    /** Receipt paper width in characters per line (24..96, default 32). */
    var paperColumns: Int
        get() = sp.getInt(KEY_COLS, 32)
        set(v) = sp.edit().putInt(KEY_COLS, if (v in 24..96) v else 32).apply()

    /**
     * Where receipts print: "auto", "handheld" or "booth". Any other value is stored as "auto".
     */
    var printTo: String
        get() = sp.getString(KEY_PRINTTO, PRINT_AUTO) ?: PRINT_AUTO
        set(v) = sp.edit().putString(KEY_PRINTTO, if (v == PRINT_HANDHELD || v == PRINT_BOOTH) v else PRINT_AUTO).apply()

    /** Last validation refusal reason from the server, capped at 200 characters. Blank if none. */
    var lastValidationReason: String
        get() = sp.getString(KEY_VALREASON, "") ?: ""
        set(v) = sp.edit().putString(KEY_VALREASON, v.take(200)).apply()

    /** Optional cloud URL; blank = not set. */
    var cloudUrl: String
        get() = sp.getString(KEY_CLOUDURL, "") ?: ""
        set(v) = sp.edit().putString(KEY_CLOUDURL, v.trim()).apply()

    /** Optional cloud email, stored trimmed. */
    var cloudEmail: String
        get() = sp.getString(KEY_CLOUDEMAIL, "") ?: ""
        set(v) = sp.edit().putString(KEY_CLOUDEMAIL, v.trim()).apply()

    /** Currency code; defaults to AED. */
    var currency: String
        get() = sp.getString(KEY_CURRENCY, "AED") ?: "AED"
        set(v) = sp.edit().putString(KEY_CURRENCY, v).apply()

    /** Car park logo; blank = none. */
    var logo: String
        get() = sp.getString(KEY_LOGO, "") ?: ""
        set(v) = sp.edit().putString(KEY_LOGO, v).apply()

    /**
     * Both keys are read fresh on each call, so this turns true as soon as both setters have been
     * called with non-blank text.
     */
    val isConfigured: Boolean
        get() = serverUrl.isNotBlank() && deviceToken.isNotBlank()

    /**
     * Accept whatever the operator types and turn it into `http://host:port` (no path):
     *  "192.168.1.50"        -> http://192.168.1.50:8420
     *  "192.168.1.50:8420"   -> http://192.168.1.50:8420
     *  "http://192.168.1.50" -> http://192.168.1.50:8420
     *  "https://host:8420/"  -> https://host:8420
     * Port 8420 is appended unless an explicit port is given.
     */
    private fun normaliseUrl(raw: String): String {
        var s = raw.trim()
        // Empty input returns early without a port, so serverUrl stays blank and isConfigured
        // stays false.
        if (s.isEmpty()) return s
        if (!s.startsWith("http://", ignoreCase = true) && !s.startsWith("https://", ignoreCase = true))
            s = "http://$s"
        s = s.trimEnd('/')
        // Any path, such as a pasted API URL ("…/v1/devices"), goes: keep only the scheme://host[:port] base.
        s.indexOf('/', s.indexOf("://") + 3).let { if (it > 0) s = s.substring(0, it) }
        // No explicit port? Append the default.
        if (!s.substringAfter("://").contains(':')) s += ":8420"
        return s
    }

    /**
     * The PRINT_ values are public so callers can compare printTo against the same strings its
     * setter accepts.
     */
    companion object {
        private const val KEY_SERVER = "server"
        private const val KEY_TOKEN = "token"
        private const val KEY_DEVID = "devid"
        private const val KEY_PARK = "park"
        private const val KEY_COLS = "cols"
        private const val KEY_PRINTTO = "printto"
        private const val KEY_VALREASON = "valreason"
        private const val KEY_CLOUDURL = "cloudurl"
        private const val KEY_CLOUDEMAIL = "cloudemail"
        private const val KEY_CURRENCY = "currency"
        private const val KEY_LOGO = "logo"
        const val PRINT_AUTO = "auto"
        const val PRINT_HANDHELD = "handheld"
        const val PRINT_BOOTH = "booth"
    }
}
