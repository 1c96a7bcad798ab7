/*
 * Returns the beep-mode label found by using the stored mode value as an index into the labels.
 */
package com.telsavio.pocptt

class RogerBeepModeDetailSummary(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke() = Prefs.BEEP_MODE_LABELS[activity.prefs.rogerBeepMode]
}
