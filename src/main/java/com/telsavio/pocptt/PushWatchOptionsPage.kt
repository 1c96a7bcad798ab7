/*
 * Pushes a titled watch-options page onto the activity's pager, with BuildWatchOptionsRows filling
 * its rows.
 */
package com.telsavio.pocptt

internal class PushWatchOptionsPage(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.pager.push("เฝ้าฟังห้องอื่น", BuildWatchOptionsRows(activity))
    }
}
