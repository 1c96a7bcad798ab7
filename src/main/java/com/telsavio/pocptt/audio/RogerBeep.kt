package com.telsavio.pocptt.audio

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/** Roger-beep tones: the cue at the start (BOT) and/or end (EOT) of a transmission. */
object RogerBeep {
    /** One tone: its label and the notes (Hz) played one after another, [noteMs] each. */
    class Tone(val label: String, val notes: IntArray, val noteMs: Int)

    // Indices are stored in prefs.rogerBeepTone, so new tones go at the end.
    val TONES = listOf(
        Tone("บี๊บสั้น 1 kHz", intArrayOf(1000), 120),
        Tone("สองเสียง ต่ำ-สูง", intArrayOf(800, 1200), 90),
        Tone("สองเสียง สูง-ต่ำ", intArrayOf(1200, 800), 90),
        Tone("สามเสียง ไล่ขึ้น", intArrayOf(700, 1000, 1400), 70),
        Tone("ทุ้ม 600 Hz", intArrayOf(600), 160),
    )
    /** Same indices as [TONES]. */
    val TONE_LABELS: Array<String> = TONES.map { it.label }.toTypedArray()

    /** An index outside [TONES] gives the nearest tone. */
    fun toneAt(i: Int): Tone = TONES[i.coerceIn(0, TONES.size - 1)]

    /**
     * The tone as 16 kHz mono pcm16 at [vol] 0..100 (100 = half of full scale), with 5 ms fades at
     * each note's edges so it does not click.
     */
    fun pcm(tone: Int, vol: Int, rate: Int = AudioEngine.RATE): ShortArray {
        val t = toneAt(tone)
        val per = rate * t.noteMs / 1000
        val amp = 16384.0 * vol.coerceIn(0, 100) / 100
        val fade = rate / 200
        val out = ShortArray(per * t.notes.size)
        for ((n, hz) in t.notes.withIndex()) for (i in 0 until per) {
            val edge = min(1.0, min(i, per - 1 - i).toDouble() / fade)
            out[n * per + i] = (amp * edge * sin(2 * PI * hz * i / rate)).toInt().toShort()
        }
        return out
    }
}
