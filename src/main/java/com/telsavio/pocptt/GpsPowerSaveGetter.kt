package com.telsavio.pocptt

internal class BuildPages4PowerSave1(
    private val host: AdvancedSettingsActivity,
) : () -> Boolean {
    /**
     * Read on every call, so the switch tracks the stored preference.
     */
    override fun invoke(): Boolean = host.prefs.gpsPowerSave
}
