/*
 * Stores the chosen mode index unchanged and then refreshes the rows.
 */
package com.telsavio.pocptt

internal class PttModeSetter(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        activity.prefs.pttMode = it
        rows.refresh()
    }
}
