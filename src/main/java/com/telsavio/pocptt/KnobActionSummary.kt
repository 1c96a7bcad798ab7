/*
 * Builds the knob action row summary by passing prefs.knobAction to activity.shortOr.
 */
package com.telsavio.pocptt

internal class KnobActionSummary(
    private val activity: AdvancedSettingsActivity,
) : () -> String {
    override fun invoke(): String =
        activity.shortOr(activity.prefs.knobAction)
}
