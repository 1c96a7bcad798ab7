package com.telsavio.pocptt

import com.telsavio.pocptt.audio.Vocoder

/** Vocoder status: Thai copy ("พร้อมใช้" / "ยังไม่มี"). */
internal object VocoderStatusLabel : () -> String {
    /**
     * Reads Vocoder.available on every call, so the label follows the current state.
     */
    override fun invoke(): String = when {
        Vocoder.available -> "พร้อมใช้"
        else -> "ยังไม่มี"
    }
}
