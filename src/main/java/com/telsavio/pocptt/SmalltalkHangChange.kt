/*
 * Saves the picked hang time to prefs, then refreshes the rows to show it.
 */
package com.telsavio.pocptt

internal class SmalltalkHangChange(private val activity: AdvancedSettingsActivity, private val rows: RowList) : (Int) -> Unit {
    override fun invoke(v: Int) { activity.prefs.smalltalkHangMs = v; rows.refresh() }
}
