/*
 * Trims the entered release action, stores it in prefs.pttUpAction, then refreshes the rows.
 */
package com.telsavio.pocptt

internal class PttUpActionSaver(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.pttUpAction = it.trim()
        rows.refresh()
    }
}
