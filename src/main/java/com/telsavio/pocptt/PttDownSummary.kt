/*
 * Summarizes the stored PTT down action for its row using shortOr.
 */
package com.telsavio.pocptt

internal class PttDownSummary(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = activity.shortOr(activity.prefs.pttDownAction)
}
