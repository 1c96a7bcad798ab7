/*
 * Shows the stored mic gain level as a percentage, so 80 gives "80%".
 */
package com.telsavio.pocptt

internal class MicGainLabel(
    private val host: AdvancedSettingsActivity,
) : () -> String {
    override fun invoke(): String {
        return "${host.prefs.micGainLevel}%"
    }
}
