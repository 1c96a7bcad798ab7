/*
 * Opens a 0 to 100 slider that starts at the stored alert volume, labels values with
 * AlertVolFormatter and saves each change through AlertVolSetter.
 */
package com.telsavio.pocptt

class AlertVolSlider(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList
) : () -> Unit {
    override fun invoke() {
        SettingsUi.slider(activity, "ความดังเสียงแจ้งเตือน", activity.prefs.alertVolPct, 0, 100,
            AlertVolFormatter(activity), AlertVolSetter(activity, rows))
    }
}
