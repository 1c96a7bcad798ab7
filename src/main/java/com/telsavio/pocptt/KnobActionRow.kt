/*
 * Opens SettingsUi.text on the stored prefs.knobAction, with both hint texts taken from string
 * resources and plain text input.
 */
package com.telsavio.pocptt

import android.text.InputType

/** Text dialog for the channel-knob action. */
internal class KnobActionRow(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        // The entered text goes to a new KnobActionSaver, which trims it, stores it and refreshes
        // the rows.
        SettingsUi.text(
            activity,
            "ปุ่มหมุนเปลี่ยนช่อง",
            activity.prefs.knobAction,
            activity.getString(R.string.hint_knob),
            InputType.TYPE_CLASS_TEXT,
            activity.getString(R.string.knob_hint),
            KnobActionSaver(activity, rows)
        )
    }
}
