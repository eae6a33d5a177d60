/*
 * Installs the crash handler once the base context attaches, and discards any exception the
 * install throws.
 */
package org.lorvitix.parksute.pda

import android.app.Application
import android.content.Context

class PdaApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        runCatching { Crash.install(this) }
    }
}
