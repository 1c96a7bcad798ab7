/*
 * Saves the trimmed central URL as it is, even when empty, then refreshes the rows and reconnects.
 */
package com.telsavio.pocptt

internal class CentralUrlSaver(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.centralUrl = it.trim()
        rows.refresh()
        activity.reconnect()
    }
}
