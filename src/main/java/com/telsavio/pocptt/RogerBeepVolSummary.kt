/*
 * Shows the stored roger-beep volume as a percent, so 75 becomes "75%".
 */
package com.telsavio.pocptt

class RogerBeepVolSummary(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke() = "${activity.prefs.rogerBeepVol}%"
}
