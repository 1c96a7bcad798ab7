/*
 * Turns the stored totSec value into display text through the host's totLabel.
 */
package com.telsavio.pocptt

internal class TotLabel(
    private val host: AdvancedSettingsActivity,
) : () -> String {
    override fun invoke(): String {
        return host.totLabel(host.prefs.totSec)
    }
}
