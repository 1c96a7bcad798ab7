/*
 * Offers the PTT modes as a single choice, which PttModeSetter handles.
 */
package com.telsavio.pocptt

internal class PttModeRow(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        SettingsUi.choice(
            activity,
            "โหมดปุ่มพูด (PTT)",
            Prefs.PTT_MODE_LABELS,
            activity.prefs.pttMode.coerceIn(0, Prefs.PTT_MODE_LABELS.size - 1),
            PttModeSetter(activity, rows),
        )
    }
}
