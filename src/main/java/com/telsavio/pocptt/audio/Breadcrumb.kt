package com.telsavio.pocptt.audio

import android.content.Context

/**
 * The vocoder call in flight, kept in prefs: a crash inside the vocoder's `.so` kills the process
 * before any Kotlin code runs, so the crumb left by [enter] is what names the call afterwards.
 */
object Breadcrumb {
    private const val KEY = "vocoder_crumb"

    /** commit(), not apply(): the crumb must be on disk before the call that may crash. */
    fun enter(ctx: Context, what: String) {
        ctx.getSharedPreferences("pocptt", Context.MODE_PRIVATE).edit().putString(KEY, what).commit()
    }

    /** The call that was in flight when the process died, or null: read at the next start. */
    fun pending(ctx: Context): String? = ctx.getSharedPreferences("pocptt", Context.MODE_PRIVATE).getString(KEY, null)

    fun leave(ctx: Context) {
        ctx.getSharedPreferences("pocptt", Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
