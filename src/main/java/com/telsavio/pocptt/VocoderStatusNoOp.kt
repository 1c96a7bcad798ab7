package com.telsavio.pocptt

/**
 * Empty callback for the status row, which needs an action but has no work.
 */
internal object VocoderStatusNoOp : () -> Unit {
    override fun invoke() = Unit
}
