/*
 * Saves the new mic gain level, marks the config dirty and refreshes the rows.
 */
package com.telsavio.pocptt

internal class MicGainChange(
    private val host: AdvancedSettingsActivity,
    private val rows: RowList,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        host.prefs.micGainLevel = it; host.prefs.cfgDirty = true
        // When PttService.instance is null the reload is skipped, but the stored level is still
        // saved.
        PttService.instance?.reloadMicGain()
        rows.refresh()
    }
}
