package org.lorvitix.parksute.pda

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Keeps the stack trace of an uncaught crash so that the next launch can show it once.
 */
object Crash {
    private const val FILE = "parksute.crash"
    private const val KEY = "trace"

    @Volatile private var app: Context? = null

    /** Wraps the current handler once; later calls only refresh the context. */
    fun install(context: Context) {
        val first = app == null
        app = context.applicationContext ?: context
        if (!first) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val w = StringWriter()
                e.printStackTrace(PrintWriter(w))
                // commit, not apply: the process is about to die.
                app?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()
                    ?.putString(KEY, "Thread ${t.name}\n$w")?.commit()
            } catch (_: Throwable) {}
            previous?.uncaughtException(t, e)
        }
    }

    /** Shows a kept crash in a dialog, then forgets it. */
    fun showIfAny(activity: Activity) {
        val sp = activity.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val trace = sp.getString(KEY, null) ?: return
        sp.edit().remove(KEY).apply()
        AlertDialog.Builder(activity)
            .setTitle("The app stopped last time")
            .setMessage(trace.take(4000))
            .setPositiveButton("OK", null)
            .show()
    }
}
