/*
 * Saves the chosen tone index into prefs, then refreshes the rows so they show the new tone label.
 */
package com.telsavio.pocptt

class RogerBeepToneSetter(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        activity.prefs.rogerBeepTone = idx
        rows.refresh()
    }
}
