/*
 * Saves the chosen talk time-out in seconds and sets cfgDirty, which none of the other setters
 * here do, then refreshes the rows.
 */
package com.telsavio.pocptt

class TotSecSetter(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList
) : (Int) -> Unit {
    override fun invoke(sec: Int) {
        activity.prefs.totSec = sec
        activity.prefs.cfgDirty = true
        rows.refresh()
    }
}
