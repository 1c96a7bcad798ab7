/*
 * Turns the stored GPS mode into display text through the host's gpsModeLabel.
 */
package com.telsavio.pocptt

internal class GpsModeLabel(
    private val host: AdvancedSettingsActivity,
) : () -> String {
    override fun invoke(): String {
        return host.gpsModeLabel(host.prefs.gpsMode)
    }
}
