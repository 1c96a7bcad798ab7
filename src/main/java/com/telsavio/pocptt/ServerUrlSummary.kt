/*
 * Summarizes the stored server URL for its row using shortOr.
 */
package com.telsavio.pocptt

internal class ServerUrlSummary(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = activity.shortOr(activity.prefs.serverUrl)
}
