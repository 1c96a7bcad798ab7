/*
 * Offers APRS_SYMBOLS' labels as a choice at the stored symbol; a pick stores that entry's code,
 * not its label, then redraws the rows.
 */
package com.telsavio.pocptt

class AprsSymbolChoice(private val activity: SettingsActivity, private val rows: RowList) : () -> Unit {
    override fun invoke() {
        // ถ้าไม่พบสัญลักษณ์ที่ตั้งไว้ ให้เลือกตัวแรก
        val cur = activity.APRS_SYMBOLS.indexOfFirst { it.first == activity.prefs.aprsSymbol }
            .let { if (it < 0) 0 else it }
        // The labels keep APRS_SYMBOLS' order, so the picked index maps back to its code.
        SettingsUi.choice(
            activity, "สัญลักษณ์ APRS",
            activity.APRS_SYMBOLS.map { it.second }.toTypedArray(), cur
        ) { index ->
            activity.prefs.aprsSymbol = activity.APRS_SYMBOLS[index].first
            rows.refresh()
        }
    }
}
