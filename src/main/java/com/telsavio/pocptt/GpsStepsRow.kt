/*
 * Opens SettingsUi.steps over GPS_STEPS at the stored interval, labelling each step with
 * GpsStepLabel and saving the pick through GpsIntervalSetter.
 */
package com.telsavio.pocptt

internal class GpsStepsRow(
    private val host: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        SettingsUi.steps(host, "ส่งตำแหน่งทุกกี่วินาที",
            AdvancedSettingsActivity.GPS_STEPS, host.prefs.gpsIntervalSec,
            GpsStepLabel,
            GpsIntervalSetter(host, rows))
    }
}
