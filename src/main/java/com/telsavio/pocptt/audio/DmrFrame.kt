package com.telsavio.pocptt.audio

/**
 * One DMR voice burst (33 bytes = 264 bits) and its three 9-byte AMBE frames:
 *
 *   bits 0..107   AMBE 1 (72) + first half of AMBE 2 (36)
 *   bits 108..155 sync or EMB (48)
 *   bits 156..263 second half of AMBE 2 (36) + AMBE 3 (72)
 */
object DmrFrame {
    const val BURST_BYTES = 33

    /** The three AMBE frames of [burst]; null when it is not a 33-byte burst. */
    fun split(burst: ByteArray): List<ByteArray>? {
        if (burst.size != BURST_BYTES) return null
        val a = ByteArray(Vocoder.FRAME_BYTES); val b = ByteArray(Vocoder.FRAME_BYTES); val c = ByteArray(Vocoder.FRAME_BYTES)
        copy(burst, 0, a, 0, 72)
        copy(burst, 72, b, 0, 36); copy(burst, 156, b, 36, 36)
        copy(burst, 192, c, 0, 72)
        return listOf(a, b, c)
    }

    /** A burst of AMBE frames [a], [b], [c] with [sync6] (48 bits of sync or EMB) in its middle. */
    fun build(a: ByteArray, b: ByteArray, c: ByteArray, sync6: ByteArray): ByteArray {
        val out = ByteArray(BURST_BYTES)
        copy(a, 0, out, 0, 72)
        copy(b, 0, out, 72, 36)
        copy(sync6, 0, out, 108, 48)
        copy(b, 36, out, 156, 36)
        copy(c, 0, out, 192, 72)
        return out
    }

    /** Copies [n] bits, most significant bit of each byte first. */
    private fun copy(src: ByteArray, from: Int, dst: ByteArray, to: Int, n: Int) {
        for (i in 0 until n) {
            val s = from + i; val d = to + i
            val bit = (src[s shr 3].toInt() shr (7 - (s and 7))) and 1
            val mask = 1 shl (7 - (d and 7))
            dst[d shr 3] = (if (bit == 1) dst[d shr 3].toInt() or mask else dst[d shr 3].toInt() and mask.inv()).toByte()
        }
    }
}
