package com.telsavio.pocptt

internal class BuildPages20AutoStart1(
    private val host: AdvancedSettingsActivity,
) : () -> Boolean {
    /**
     * Read on every call, so the switch reflects current prefs.
     */
    override fun invoke(): Boolean = host.prefs.autoStart
}
