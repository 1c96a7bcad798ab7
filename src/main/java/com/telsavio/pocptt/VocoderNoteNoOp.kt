package com.telsavio.pocptt

/**
 * A second empty callback, kept apart from VocoderNoOpFirst but doing the same nothing.
 */
internal object VocoderNoOpSecond : () -> Unit {
    override fun invoke() = Unit
}
