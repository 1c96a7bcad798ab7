/*
 * Opens a two-option dialog for the last-heard mode with the stored mode preselected, and hands
 * the picked index to LastHeardModeSetter.
 */
package com.telsavio.pocptt

internal class LastHeardChoice(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        val opts = arrayOf("Last heard", "Activity log")
        // Any stored value other than "activity" preselects index 0.
        val cur = if (activity.prefs.lastHeardMode == "activity") 1 else 0
        SettingsUi.choice(activity, "\u0e23\u0e39\u0e1b\u0e41\u0e1a\u0e1a\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48\u0e44\u0e14\u0e49\u0e22\u0e34\u0e19", opts, cur, LastHeardModeSetter(activity, rows))
    }
}
