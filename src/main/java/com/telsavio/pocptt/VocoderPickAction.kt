package com.telsavio.pocptt

/** Opens the vocoder picker. */
internal class VocoderPickAction(private val activity: AdvancedSettingsActivity) : () -> Unit {
    /**
     * A thin wrapper that lets a row take the picker as a callback.
     */
    override fun invoke() = activity.pickVocoder()
}
