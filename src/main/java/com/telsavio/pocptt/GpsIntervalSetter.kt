/*
 * Stores the picked GPS interval in seconds, marks the config dirty and refreshes the rows.
 */
package com.telsavio.pocptt

internal class GpsIntervalSetter(
    private val host: AdvancedSettingsActivity,
    private val rows: RowList,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        host.prefs.gpsIntervalSec = it; host.prefs.cfgDirty = true; rows.refresh()
    }
}
