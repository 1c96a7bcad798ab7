/*
 * Stores each dragged alert-volume percentage, plays a live preview through the service when one
 * is running, then refreshes the rows.
 */
package com.telsavio.pocptt

class AlertVolSetter(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList
) : (Int) -> Unit {
    override fun invoke(pct: Int) {
        activity.prefs.alertVolPct = pct
        PttService.instance?.previewAlertVol() // ลองตามไปแบบสด ๆ ตอนค่อย ๆ ลาก
        rows.refresh()
    }
}
