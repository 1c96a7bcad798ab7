/*
 * Writes the given boolean straight into the host's auto-start preference.
 */
package com.telsavio.pocptt

internal class AutoStartSetter(
    private val host: AdvancedSettingsActivity,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { host.prefs.autoStart = it }
}
