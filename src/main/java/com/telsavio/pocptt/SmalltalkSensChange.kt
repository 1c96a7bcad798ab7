/*
 * Saves the picked sensitivity to prefs and refreshes the rows to show it.
 */
package com.telsavio.pocptt

internal class SmalltalkSensChange(private val activity: AdvancedSettingsActivity, private val rows: RowList) : (Int) -> Unit {
    override fun invoke(v: Int) {
        activity.prefs.smalltalkSensitivity = v
        rows.refresh()
    }
}
