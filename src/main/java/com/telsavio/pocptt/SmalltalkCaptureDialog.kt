/*
 * Shows a three-button dialog that includes the current key label. Pairing is handed to the
 * activity, while clearing writes zero to the stored key.
 */
package com.telsavio.pocptt

import android.app.AlertDialog

/**
 * Dialog to pair a new Bluetooth PTT key, clear the current one, or close.
 */
internal class SmalltalkCaptureDialog(private val activity: AdvancedSettingsActivity, private val rows: RowList) : () -> Unit {
    /**
     * A new dialog is built on each call, so its message reads the key label as it stands at that
     * moment.
     */
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setTitle("Bluetooth PTT — จับคู่ปุ่ม")
            .setMessage(
                "กด 'จับคู่ใหม่' แล้วกดปุ่มบนรีโมท/shutter ภายใน 6 วินาที " +
                    "(ตั้งรีโมทเป็นโหมด Android)\n" +
                    "ปัจจุบัน: ${activity.smalltalkKeyLabel()}",
            )
            .setPositiveButton("จับคู่ใหม่") { _, _ -> activity.startSmalltalkCapture() }
            .setNeutralButton("ล้าง") { _, _ ->
                activity.prefs.smalltalkKey = 0
                // Re-renders the rows so those reading the stored key reflect the cleared value
                // without reopening the page.
                rows.refresh()
            }
            .setNegativeButton("ปิด", null)
            .show()
    }
}
