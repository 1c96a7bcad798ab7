package com.telsavio.pocptt

import android.text.InputType

/**
 * Opens the server URL; ServerUrlSaver saves it, refreshes the rows and reconnects.
 */
internal class ServerUrlRow(
    private val host: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        SettingsUi.text(host, "เซิร์ฟเวอร์",
            host.prefs.serverUrl, host.getString(R.string.hint_url), inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            note = "ปกติไม่ต้องแก้ — ศูนย์กลางเป็นคนบอกว่าจะต่อเกตเวย์ตัวไหน",
            onSave = ServerUrlSaver(host, rows))
    }
}
