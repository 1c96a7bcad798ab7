/*
 * Saves the chosen beep-mode index into prefs, then refreshes the rows so the summaries show the
 * new mode.
 */
package com.telsavio.pocptt

class RogerBeepModeSetter(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        activity.prefs.rogerBeepMode = idx
        rows.refresh()
    }
}
