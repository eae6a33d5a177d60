package org.lorvitix.parksute.pda

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/**
 * Reads barcodes off the handheld's built-in scanner, which delivers them as
 * broadcasts with the code in [Intent] extras instead of keyboard input.
 * Repeats of the same code within [DUPLICATE_WINDOW_MS] are swallowed here
 * rather than leaking out as duplicate scans.
 */
object HardwareScan {

    /** Broadcast actions the built-in scanners report on. */
    private val ACTIONS = listOf(
        "android.scanservice.action.UPLOAD_BARCODE_DATA",
        "android.scanservice.action.UPLOAD_BARCODE_DATA_COMMIT",
        "cn.sto.pda.scan.result",
        "com.android.server.scannerservice.broadcast",
        "nlscan.action.SCANNER_RESULT",
        "scan.rcv.message",
    )

    /** Extras that carry the code as text, tried in order. */
    private val STRING_EXTRAS = listOf("barcode", "scannerdata", "SCAN_BARCODE1", "value", "data")

    /** Extras that carry the code as raw bytes, decoded as UTF-8. */
    private val BYTE_EXTRAS = listOf("databytes", "barcodeBytes", "barocode")

    /** A repeat of the same code within this many milliseconds counts as a duplicate. */
    private const val DUPLICATE_WINDOW_MS = 1_500L

    private var receiver: BroadcastReceiver? = null
    private var lastValue = ""
    private var lastAt = 0L

    /** Begins listening, replacing any earlier receiver so callbacks don't stack. */
    fun start(context: Context, onScan: (String) -> Unit) {
        stop(context)
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                val value = extract(intent) ?: return
                val now = System.currentTimeMillis()
                // Only hold back a repeat of the SAME code in quick succession. Gating every arrival by time blocks two DIFFERENT barcodes scanned in quick succession.
                if (value == lastValue && now - lastAt < DUPLICATE_WINDOW_MS) return
                lastValue = value
                lastAt = now
                onScan(value)
            }
        }
        ContextCompat.registerReceiver(
            context, r, IntentFilter().apply { ACTIONS.forEach(::addAction) },
            ContextCompat.RECEIVER_EXPORTED,
        )
        receiver = r
    }

    fun stop(context: Context) {
        receiver?.let { try { context.unregisterReceiver(it) } catch (_: IllegalArgumentException) {} }
        receiver = null
    }

    /** Pulls the barcode out of whatever the vendor sent. */
    private fun extract(intent: Intent?): String? {
        val extras = intent?.extras ?: return null
        for (key in STRING_EXTRAS) {
            val v = extras.getString(key)?.trim()
            if (!v.isNullOrEmpty()) return v
        }
        for (key in BYTE_EXTRAS) {
            val bytes = extras.getByteArray(key) ?: continue
            val text = String(bytes).trim()
            if (text.isNotEmpty()) return text
        }
        // Last resort for a vendor using an extra name not listed above:
        // a single unambiguous non-empty value is taken as the barcode.
        // More than one is ambiguous, so say nothing rather than
        // guess wrong.
        val strings = extras.keySet()
            .mapNotNull { extras.getString(it)?.trim()?.takeIf { s -> s.isNotEmpty() } }
        return strings.singleOrNull()
    }
}
