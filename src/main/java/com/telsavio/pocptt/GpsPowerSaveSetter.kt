/*
 * Writes the given boolean straight into the host's GPS power-save preference.
 */
package com.telsavio.pocptt

internal class GpsPowerSaveSetter(
    private val host: AdvancedSettingsActivity,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { host.prefs.gpsPowerSave = it }
}
