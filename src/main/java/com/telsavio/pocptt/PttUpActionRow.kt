/*
 * Opens SettingsUi.text on the stored prefs.pttUpAction, with both hint texts taken from string
 * resources and plain text input.
 */
package com.telsavio.pocptt

import android.text.InputType

/** Text dialog for the broadcast action sent when PTT is released. */
internal class PttUpActionRow(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        // The entered text goes to a new PttUpActionSaver, which trims it, stores it and refreshes
        // the rows.
        SettingsUi.text(
            activity,
            "PTT broadcast (ปล่อย)",
            activity.prefs.pttUpAction,
            activity.getString(R.string.hint_ptt_up),
            InputType.TYPE_CLASS_TEXT,
            activity.getString(R.string.ptt_intent_hint),
            PttUpActionSaver(activity, rows)
        )
    }
}
