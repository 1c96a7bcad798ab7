/*
 * Opens a stepped picker over the fixed TOT_STEPS values that starts at the stored time-out,
 * labels each step through totLabel and saves the picked value through TotSecSetter.
 */
package com.telsavio.pocptt

class TotStepsRow(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList
) : () -> Unit {
    override fun invoke() {
        SettingsUi.steps(activity, "เวลาพูดสูงสุด (TOT)", AdvancedSettingsActivity.TOT_STEPS, activity.prefs.totSec,
            TotLabelFormatter(activity), TotSecSetter(activity, rows))
    }
}
