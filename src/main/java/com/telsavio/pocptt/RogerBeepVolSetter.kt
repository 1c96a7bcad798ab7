/*
 * Stores each dragged roger-beep volume, plays a beep at that volume when a service is running,
 * then refreshes the rows.
 */
package com.telsavio.pocptt

class RogerBeepVolSetter(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList
) : (Int) -> Unit {
    override fun invoke(pct: Int) {
        activity.prefs.rogerBeepVol = pct
        // ฟังความดังที่ลากอยู่
        PttService.instance?.previewRogerBeep(vol = pct)
        rows.refresh()
    }
}
