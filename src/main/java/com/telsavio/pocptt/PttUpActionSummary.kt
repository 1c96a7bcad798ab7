/*
 * Summarizes the stored PTT up action for its row using shortOr.
 */
package com.telsavio.pocptt

internal class PttUpActionSummary(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = activity.shortOr(activity.prefs.pttUpAction)
}
