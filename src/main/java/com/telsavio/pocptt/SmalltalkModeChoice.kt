/*
 * Opens a mode choice list, preselecting the stored mode clamped to the label range. With three
 * labels, a stored 7 preselects index 2.
 */
package com.telsavio.pocptt

internal class SmalltalkModeChoice(private val activity: AdvancedSettingsActivity, private val rows: RowList) : () -> Unit {
    override fun invoke() {
        SettingsUi.choice(
            activity, "โหมดการใช้งาน (PTT)", Prefs.SMALLTALK_MODE_LABELS,
            activity.prefs.smalltalkMode.coerceIn(0, Prefs.SMALLTALK_MODE_LABELS.size - 1),
            SmalltalkModeChange(activity, rows),
        )
    }
}
