package com.telsavio.pocptt

/** The device number row's value: prefs.ssid as its ssid_options label. */
class NetworkNumberLabel(private val activity: SettingsActivity) : () -> String {
    override fun invoke(): String {
        val ssid = activity.prefs.ssid
        // A stored value past the list shows as the bare number.
        return activity.resources.getStringArray(R.array.ssid_options).getOrElse(ssid) { ssid.toString() }
    }
}
