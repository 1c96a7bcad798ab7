/*
 * Stores the trimmed down action and refreshes the rows; unlike the URL savers, it does not
 * reconnect.
 */
package com.telsavio.pocptt

internal class PttDownActionSaver(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.pttDownAction = it.trim()
        rows.refresh()
    }
}
