/*
 * Stores the picked mode and calls updateVoxArm on the running PttService, if any, then refreshes
 * the rows.
 */
package com.telsavio.pocptt

internal class SmalltalkModeChange(private val activity: AdvancedSettingsActivity, private val rows: RowList) : (Int) -> Unit {
    override fun invoke(v: Int) {
        activity.prefs.smalltalkMode = v
        PttService.instance?.updateVoxArm()
        rows.refresh()
    }
}
