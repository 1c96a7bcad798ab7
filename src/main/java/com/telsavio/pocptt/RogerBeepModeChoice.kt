/*
 * Opens a live choice list of beep-mode labels that starts at the stored mode, with
 * RogerBeepModePreview as its preview callback and a setter that saves the index and refreshes the
 * rows.
 */
package com.telsavio.pocptt

class RogerBeepModeChoice(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList
) : () -> Unit {
    override fun invoke() {
        SettingsUi.choiceLive(activity, "จังหวะที่ให้ดัง", Prefs.BEEP_MODE_LABELS,
            activity.prefs.rogerBeepMode, RogerBeepModePreview, RogerBeepModeSetter(activity, rows))
    }
}
