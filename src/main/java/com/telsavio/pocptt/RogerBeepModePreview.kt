/*
 * Plays a roger-beep preview for a chosen mode index, but stays silent for BEEP_OFF.
 */
package com.telsavio.pocptt

object RogerBeepModePreview : (Int) -> Unit {
    override fun invoke(idx: Int) {
        // ลองฟังเฉพาะเมื่อเลือกค่าที่ไม่ใช่ idx 0
        if (idx != Prefs.BEEP_OFF) PttService.instance?.previewRogerBeep()
    }
}
