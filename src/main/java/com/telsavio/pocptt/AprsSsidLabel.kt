package com.telsavio.pocptt

/** The APRS SSID row's value: prefs.aprsSsid as its aprs_ssid_options label. */
class AprsSsidLabel(private val activity: SettingsActivity) : () -> String {
    override fun invoke(): String {
        val ssid = activity.prefs.aprsSsid
        return activity.resources.getStringArray(R.array.aprs_ssid_options).getOrElse(ssid) { "-$ssid" }
    }
}
