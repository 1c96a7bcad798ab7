/*
 * Trims the entered camera URL, stores it in prefs.actionCamUrl, then refreshes the rows.
 */
package com.telsavio.pocptt

internal class ActionCamUrlSaver(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.actionCamUrl = it.trim()
        rows.refresh()
    }
}
