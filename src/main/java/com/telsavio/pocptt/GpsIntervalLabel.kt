package com.telsavio.pocptt

internal class GpsIntervalLabel(
    private val host: AdvancedSettingsActivity,
) : () -> String {
    override fun invoke(): String {
        // Same seconds suffix as GpsStepLabel, so row and picker agree.
        return "${host.prefs.gpsIntervalSec} วิ"
    }
}
