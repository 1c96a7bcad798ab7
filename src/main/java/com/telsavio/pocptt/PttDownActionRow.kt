/*
 * Opens a plain text editor for the PTT broadcast action used on key press-down. Its hint and note
 * come from string resources, and saving goes to PttDownActionSaver.
 */
package com.telsavio.pocptt

import android.text.InputType

internal class PttDownActionRow(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        SettingsUi.text(
            activity, "PTT broadcast (กดลง)",
            initial = activity.prefs.pttDownAction,
            hint = activity.getString(R.string.hint_ptt_down),
            onSave = PttDownActionSaver(activity, rows),
            inputType = InputType.TYPE_CLASS_TEXT,
            note = activity.getString(R.string.ptt_intent_hint),
        )
    }
}
