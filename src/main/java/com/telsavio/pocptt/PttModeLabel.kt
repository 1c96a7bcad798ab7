/*
 * Maps prefs.pttMode to its label; any index outside PTT_MODE_LABELS falls back to entry 0.
 */
package com.telsavio.pocptt

internal class PttModeLabel(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = Prefs.PTT_MODE_LABELS.getOrElse(activity.prefs.pttMode) {
        Prefs.PTT_MODE_LABELS[0]
    }
}
