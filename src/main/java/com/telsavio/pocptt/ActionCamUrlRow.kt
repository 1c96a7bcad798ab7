package com.telsavio.pocptt

import android.text.InputType

/** Text dialog for the external RTSP camera URL; blank turns it off. */
internal class ActionCamUrlRow(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    /**
     * Uses the URI input type for the keyboard; the hint shows the expected rtsp form, and saving
     * trims the text.
     */
    override fun invoke() {
        SettingsUi.text(
            activity,
            "กล้องนอก RTSP",
            activity.prefs.actionCamUrl,
            "rtsp://192.168.25.1:8080",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            "กล้องที่มี WiFi ของตัวเอง — เว้นว่าง = ปิด",
            ActionCamUrlSaver(activity, rows)
        )
    }
}
