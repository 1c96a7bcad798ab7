/*
 * Formats a percentage into the roger-beep volume label string resource for the slider.
 */
package com.telsavio.pocptt

class RogerBeepVolFormatter(private val activity: AdvancedSettingsActivity) : (Int) -> String {
    override fun invoke(pct: Int) = activity.getString(R.string.roger_beep_vol_fmt, pct)
}
