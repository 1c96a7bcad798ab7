/*
 * Stores the new watch gain percentage, marks the configuration dirty, and then refreshes the rows
 * so their labels show it.
 */
package com.telsavio.pocptt

internal class SetWatchGain(private val activity: SettingsActivity, private val rows: RowList) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.prefs.watchGainPct = value; activity.prefs.cfgDirty = true
        rows.refresh()
    }
}
