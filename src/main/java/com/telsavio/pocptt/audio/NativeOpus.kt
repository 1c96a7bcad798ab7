package com.telsavio.pocptt.audio

/** The app's native library (Opus and the RF serial port); the link codec stays pcm16 without it. */
object NativeOpus {
    val available: Boolean = runCatching { System.loadLibrary("pocptt_opus") }.isSuccess
}
