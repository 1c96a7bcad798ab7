package com.telsavio.pocptt

import android.text.InputType

/**
 * Saves the URL, then refreshes rows so the displayed server value updates.
 */
internal class BuildPages19Action6(
    private val host: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        SettingsUi.text(host, "เซิร์ฟเวอร์",
            host.prefs.serverUrl, host.getString(R.string.hint_url), inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            note = "ปกติไม่ต้องแก้ — ศูนย์กลางเป็นคนบอกว่าจะต่อเกตเวย์ตัวไหน",
            onSave = { host.prefs.serverUrl = it; rows.refresh(); host.reconnect() })
    }
}
