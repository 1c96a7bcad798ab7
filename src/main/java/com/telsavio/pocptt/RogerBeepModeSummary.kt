/*
 * Returns the label for the stored beep mode by using the mode value as an index into the label
 * list.
 */
package com.telsavio.pocptt

class RogerBeepModeSummary(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke() = Prefs.BEEP_MODE_LABELS[activity.prefs.rogerBeepMode]
}
