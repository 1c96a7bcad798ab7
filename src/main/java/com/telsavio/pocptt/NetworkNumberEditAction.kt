package com.telsavio.pocptt

class NetworkNumberEditAction(private val activity: SettingsActivity, private val rows: RowList) : () -> Unit {
    override fun invoke() {
        SettingsUi.choice(activity, activity.getString(R.string.ssid_label),
            activity.resources.getStringArray(R.array.ssid_options), activity.prefs.ssid) {
            activity.prefs.ssid = it
            // The APRS SSID row follows too while it is unset: it defaults to ssid + 7.
            rows.refresh()
        }
    }
}
