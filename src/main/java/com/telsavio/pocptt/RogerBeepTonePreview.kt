/*
 * Plays a roger-beep preview in the given tone, and does nothing when no service instance is
 * running.
 */
package com.telsavio.pocptt

object RogerBeepTonePreview : (Int) -> Unit {
    override fun invoke(idx: Int) {
        // เลือกแล้วลองฟังเลย
        PttService.instance?.previewRogerBeep(tone = idx)
    }
}
