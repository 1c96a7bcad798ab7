package com.telsavio.pocptt

/**
 * Maps the stored mode to a row label; any value except "activity" shows "Last heard".
 */
internal class LastHeardLabelGetter(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String =
        if (activity.prefs.lastHeardMode == "activity") "Activity log" else "Last heard"
}
