package com.telsavio.pocptt

/** Removes the installed vocoder. */
internal class VocoderRemoveAction(private val activity: AdvancedSettingsActivity) : () -> Unit {
    /**
     * Forwards to the activity and does nothing else itself.
     */
    override fun invoke() = activity.removeVocoder()
}
