package com.telsavio.pocptt

internal class BuildPages4GpsLabel1(
    private val host: AdvancedSettingsActivity,
) : () -> String {
    override fun invoke(): String {
        // Recomputed from the stored mode each call via gpsModeLabel.
        return  host.gpsModeLabel(host.prefs.gpsMode)
    }
}
