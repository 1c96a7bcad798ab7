/*
 * Opens the SSID choice at the stored SSID; a pick stores its index, then redraws.
 */
package com.telsavio.pocptt

class AprsSsidEditAction(private val activity: SettingsActivity, private val rows: RowList) : () -> Unit {
    override fun invoke() {
        // Index = SSID, as in the list.
        SettingsUi.choice(activity, activity.getString(R.string.aprs_ssid_label),
            activity.resources.getStringArray(R.array.aprs_ssid_options), activity.prefs.aprsSsid) {
            activity.prefs.aprsSsid = it
            // So the row shows the new label.
            rows.refresh()
        }
    }
}
