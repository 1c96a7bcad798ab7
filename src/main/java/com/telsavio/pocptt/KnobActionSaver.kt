/*
 * Trims the entered knob action, stores it in prefs.knobAction, then refreshes the rows.
 */
package com.telsavio.pocptt

internal class KnobActionSaver(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.knobAction = it.trim()
        rows.refresh()
    }
}
