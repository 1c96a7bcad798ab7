package com.telsavio.pocptt

import com.telsavio.pocptt.audio.Vocoder

/** Lifts the quarantine, reloads the vocoder and rebuilds the pager. */
internal class VocoderReloadAction(
    private val vocoder: Vocoder,
    private val activity: AdvancedSettingsActivity,
) : () -> Unit {
    /**
     * Clears the quarantine before loading, then rebuilds the pager last so pages see the result.
     */
    override fun invoke() {
        vocoder.setQuarantined(activity, false)
        vocoder.load(activity)
        activity.pager.rebuild()
    }
}
