/*
 * Returns the label of the stored tone, looked up through RogerBeep.toneAt instead of indexing
 * TONE_LABELS.
 */
package com.telsavio.pocptt

import com.telsavio.pocptt.audio.RogerBeep

class RogerBeepToneSummary(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke() = RogerBeep.toneAt(activity.prefs.rogerBeepTone).label
}
