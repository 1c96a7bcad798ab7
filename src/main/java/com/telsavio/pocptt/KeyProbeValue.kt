package com.telsavio.pocptt

/** Current key-probe setting from Prefs. */
internal class KeyProbeValue(
    private val activity: AdvancedSettingsActivity,
) : () -> Boolean {
    /**
     * Read fresh on each call, so the value always matches the stored preference.
     */
    override fun invoke(): Boolean = activity.prefs.keyProbe
}
