/*
 * Saves the GPS_VALUES entry at the picked index, or "off" when the index is out of range, then
 * marks the config dirty and refreshes the rows.
 */
package com.telsavio.pocptt

internal class GpsModeSetter(
    private val host: AdvancedSettingsActivity,
    private val rows: RowList,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        host.prefs.gpsMode = AdvancedSettingsActivity.GPS_VALUES.getOrElse(it) { "off" }
        host.prefs.cfgDirty = true; rows.refresh()
    }
}
