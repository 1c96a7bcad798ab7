/*
 * Opens a 0 to 100 slider at the stored mic gain, with values labelled by MicGainFormatter and
 * applied through MicGainChange.
 */
package com.telsavio.pocptt

internal class MicGainSlider(
    private val host: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        SettingsUi.slider(host, "ความดังไมค์",
            host.prefs.micGainLevel, 0, 100,
            MicGainFormatter(host),
            MicGainChange(host, rows))
    }
}
