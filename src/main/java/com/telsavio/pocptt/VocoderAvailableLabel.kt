package com.telsavio.pocptt

import com.telsavio.pocptt.audio.Vocoder

/** "พร้อมใช้" while the vocoder is available, a dash otherwise. */
internal class VocoderAvailableLabel(private val vocoder: Vocoder) : () -> String {
    /**
     * Checks the given instance on each call; anything but available shows a dash.
     */
    override fun invoke(): String = when {
        vocoder.available -> "🟢 พร้อมใช้"
        else -> "—"
    }
}
