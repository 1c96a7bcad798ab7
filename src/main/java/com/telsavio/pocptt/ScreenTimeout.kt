package com.telsavio.pocptt

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object ScreenTimeout {
    /**
     * Values are in seconds and line up with the cases in label().
     */
    val CHOICES = intArrayOf(0, 30, 60, 120, 300)   // sec; 0 = follow system default (no override)
    /**
     * Values outside CHOICES fall back to the raw number of seconds.
     */
    fun label(sec: Int) = when (sec) { 0 -> "ตามระบบ"; 30 -> "30 วินาที"; 60 -> "1 นาที"; 120 -> "2 นาที"; 300 -> "5 นาที"; else -> "$sec วิ" }

    /** Read the CURRENT system screen-off timeout in ms (Int.MAX_VALUE if unset or unreadable). */
    fun osTimeoutMs(ctx: Context): Int = try {
        val v = Settings.System.getInt(ctx.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        // Zero or negative values are treated as never turning off, the same as unreadable.
        if (v > 0) v else Int.MAX_VALUE
    } catch (e: Exception) { Int.MAX_VALUE }

    fun osLabel(ctx: Context): String {
        val ms = osTimeoutMs(ctx)
        return when {
            ms == Int.MAX_VALUE -> "ไม่ดับ"
            // 120000 ms shows as whole minutes. 45000 ms falls through and shows as seconds.
            ms % 60000 == 0 -> "${ms / 60000} นาที"
            else -> "${ms / 1000} วินาที"
        }
    }

    fun canWrite(ctx: Context): Boolean = Settings.System.canWrite(ctx)

    /**
     * Write our chosen timeout to the system when we hold the write permission.
     * Without it: "noperm" if the current system timeout is not longer than the
     * requested one, otherwise "warn".
     * Returns "ok" | "noperm" | "warn".
     */
    fun apply(ctx: Context, sec: Int): String {
        // The system setting is never written for 0.
        if (sec <= 0) return "ok"                           // 0 = follow system default: leave OS untouched
        val target = sec * 1000
        if (!canWrite(ctx)) {
            // target 60000: a system value of 30000 gives "noperm", and 120000 gives "warn".
            return if (osTimeoutMs(ctx) <= target) "noperm" else "warn"
        }
        return try {
            // A failed write, such as a permission revoked since canWrite, returns "warn".
            Settings.System.putInt(ctx.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, target); "ok"
        } catch (e: Exception) { "warn" }
    }

    /**
     * Open the system "Modify system settings" screen for our package; the user has
     * to flip the switch there themselves.
     *
     * Returns success if the Settings screen was started, or the failure thrown.
     * Caller decides how to surface.
     */
    fun requestPermission(ctx: Context): Result<Unit> = runCatching {
        // NEW_TASK is required when ctx is not an Activity, and it is harmless when it is.
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + ctx.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
