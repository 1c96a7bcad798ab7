/*
 * Opens a slider seeded from prefs.smalltalkMicGain whose every move goes live to
 * SmalltalkMicGainChange, built with the activity and row list.
 */
package com.telsavio.pocptt

internal class SmalltalkMicGainSlider(private val activity: AdvancedSettingsActivity, private val rows: RowList) : () -> Unit {
    override fun invoke() {
        // The range is 0 to 100, matching the percent label.
        SettingsUi.slider(
            activity, "ความดังไมค์ (Smalltalk)", activity.prefs.smalltalkMicGain, 0, 100,
            SmalltalkMicGainLabel, SmalltalkMicGainChange(activity, rows),
        )
    }
}
