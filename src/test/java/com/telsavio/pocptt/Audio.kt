package com.telsavio.pocptt

/** pcm16 little-endian payloads as samples. */
object Audio {
    fun samples(payload: ByteArray): List<Short> =
        (0 until payload.size / 2).map { ((payload[2 * it].toInt() and 0xFF) or (payload[2 * it + 1].toInt() shl 8)).toShort() }
}
