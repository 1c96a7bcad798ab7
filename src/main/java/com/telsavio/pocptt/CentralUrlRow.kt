/*
 * Opens a text editor for the central URL, prefilled with the stored value and showing the
 * built-in default as the hint. It marks the field as a URI, and saving goes through
 * CentralUrlSaver.
 */
package com.telsavio.pocptt

import android.text.InputType

internal class CentralUrlRow(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        SettingsUi.text(
            activity, "ศูนย์กลาง",
            initial = activity.prefs.centralUrl,
            hint = Prefs.DEFAULT_CENTRAL,
            onSave = CentralUrlSaver(activity, rows),
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            note = "ปกติไม่ต้องแก้",
        )
    }
}
