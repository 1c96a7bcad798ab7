/*
 * Saves the picked last-heard mode, then refreshes the rows so their labels show it.
 */
package com.telsavio.pocptt

internal class LastHeardModeSetter(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        // Index 1 maps to "activity"; any other index maps to "lastheard".
        activity.prefs.lastHeardMode =
            if (which == 1) "activity" else "lastheard"
        rows.refresh()
    }
}
