/*
 * Builds the camera URL row summary by passing prefs.actionCamUrl to activity.shortOr.
 */
package com.telsavio.pocptt

internal class ActionCamUrlSummary(
    private val activity: AdvancedSettingsActivity,
) : () -> String {
    override fun invoke(): String =
        activity.shortOr(activity.prefs.actionCamUrl)
}
