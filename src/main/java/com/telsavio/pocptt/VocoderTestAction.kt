package com.telsavio.pocptt

/** Runs the vocoder test. */
internal class VocoderTestAction(private val activity: AdvancedSettingsActivity) : () -> Unit {
    /**
     * Only forwards to the activity and keeps no state of its own.
     */
    override fun invoke() = activity.testVocoder()
}
