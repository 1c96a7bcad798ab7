/*
 * Opens a multi-line editor for the off-central gateways. The stored JSON is parsed into a list
 * and rendered as text by the activity. The note asks for one gateway per line with bar-separated
 * fields, and saving passes the edited text to OffGatewaysSaver.
 */
package com.telsavio.pocptt

import android.text.InputType

import com.telsavio.pocptt.net.OffGateway

internal class OffGatewaysRow(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        SettingsUi.text(
            activity, "เกตเวย์นอกศูนย์",
            initial = activity.offGatewaysToText(OffGateway.listFromJson(activity.prefs.offGatewaysJson)),
            hint = activity.getString(R.string.hint_offcentral),
            onSave = OffGatewaysSaver(activity, rows),
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            note = "บรรทัดละหนึ่งเกตเวย์:  ชื่อ | wss://… | user | pass",
        )
    }
}
