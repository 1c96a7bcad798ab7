/*
 * Opens a 0 to 100 slider that starts at the stored roger-beep volume, labels values with
 * RogerBeepVolFormatter and saves each change through RogerBeepVolSetter.
 */
package com.telsavio.pocptt

class RogerBeepVolSlider(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList
) : () -> Unit {
    override fun invoke() {
        SettingsUi.slider(activity, "ความดังเสียงท้ายคีย์", activity.prefs.rogerBeepVol, 0, 100,
            RogerBeepVolFormatter(activity), RogerBeepVolSetter(activity, rows))
    }
}
