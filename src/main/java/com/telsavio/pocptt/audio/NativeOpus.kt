package com.telsavio.pocptt.audio

/** The app's native library (Opus and the RF serial port); the link codec stays pcm16 without it. */
object NativeOpus {
    val available: Boolean = runCatching { System.loadLibrary("pocptt_opus") }.isSuccess

    /** One 20 ms frame of 16 kHz mono ([AudioEngine.FRAME] samples) as an Opus packet. */
    @JvmStatic @Synchronized
    external fun encode(pcm: ShortArray): ByteArray

    /** An Opus packet's samples (none when it is not one). */
    @JvmStatic @Synchronized
    external fun decode(packet: ByteArray): ShortArray
}
