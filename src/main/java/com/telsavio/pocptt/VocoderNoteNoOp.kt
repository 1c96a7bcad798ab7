package com.telsavio.pocptt

/**
 * Empty callback for the note row, kept apart from VocoderStatusNoOp but doing the same nothing.
 */
internal object VocoderNoteNoOp : () -> Unit {
    override fun invoke() = Unit
}
