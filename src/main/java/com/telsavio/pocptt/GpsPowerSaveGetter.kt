/*
 * Returns the host's stored GPS power-save flag each time it is invoked.
 */
package com.telsavio.pocptt

internal class GpsPowerSaveGetter(
    private val host: AdvancedSettingsActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = host.prefs.gpsPowerSave
}
