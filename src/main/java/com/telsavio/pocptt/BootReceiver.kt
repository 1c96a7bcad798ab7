/*
 * At boot, stores the boot time and an outcome in prefs: off, not_ready, started, or failed with
 * the exception's class name.
 */
package com.telsavio.pocptt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat

/** Starts the service at boot when prefs.autoStart is set; records when and how it went. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Any other broadcast leaves prefs untouched.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = Prefs(ctx)
        // Elapsed realtime counts from boot, so this is how long after boot the receiver ran.
        prefs.bootStartElapsed = SystemClock.elapsedRealtime()
        prefs.bootStartResult = when {
            !prefs.autoStart -> "off"
            !prefs.consentAccepted || !prefs.readyToRun -> "not_ready"
            else -> runCatching {
                ContextCompat.startForegroundService(ctx, Intent(ctx, PttService::class.java)); "started"
            }.getOrElse { "failed: ${it.javaClass.simpleName}" }
        }
    }
}
