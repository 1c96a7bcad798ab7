/*
 * Stores the Zello-keys switch, has any running PttService reload its key broadcasts, then
 * refreshes the rows.
 */
package com.telsavio.pocptt

internal class ZelloKeysToggle(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        activity.prefs.zelloKeys = it
        PttService.instance?.reloadKeyBroadcasts()
        rows.refresh()
    }
}
