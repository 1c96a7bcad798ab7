package com.telsavio.pocptt

/**
 * Empty callback for a row that needs an action but has no work.
 */
internal object VocoderNoOpFirst : () -> Unit {
    override fun invoke() = Unit
}
