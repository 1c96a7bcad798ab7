/*
 * Opens a live choice list of tone labels that starts at the stored tone index, with a preview
 * callback that plays the given tone and a setter that saves the index and refreshes the rows.
 */
package com.telsavio.pocptt

import com.telsavio.pocptt.audio.RogerBeep

class RogerBeepToneChoice(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList
) : () -> Unit {
    override fun invoke() {
        SettingsUi.choiceLive(activity, "โทนเสียงท้ายคีย์", RogerBeep.TONE_LABELS,
            activity.prefs.rogerBeepTone, RogerBeepTonePreview, RogerBeepToneSetter(activity, rows))
    }
}
