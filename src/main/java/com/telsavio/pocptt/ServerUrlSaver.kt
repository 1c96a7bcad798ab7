/*
 * Saves the trimmed server URL, falling back to the default when it is blank, then refreshes and
 * reconnects.
 */
package com.telsavio.pocptt

internal class ServerUrlSaver(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.serverUrl = it.trim().ifEmpty { Prefs.DEFAULT_URL }
        rows.refresh()
        activity.reconnect()
    }
}
