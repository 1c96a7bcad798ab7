/*
 * Formats a volume percentage into the alert-volume label string resource for the slider.
 */
package com.telsavio.pocptt

class AlertVolFormatter(private val activity: AdvancedSettingsActivity) : (Int) -> String {
    override fun invoke(pct: Int) = activity.getString(R.string.alert_vol_fmt, pct)
}
