/*
 * Opens a password-type text prompt prefilled with the stored password. It saves the entered text
 * untrimmed, then refreshes the given row list.
 */
package com.telsavio.pocptt

import android.text.InputType

class PasswordAction(private val activity: SettingsActivity, private val rows: RowList) : () -> Unit {
    override fun invoke() {
        SettingsUi.text(activity, "รหัสผ่าน", activity.prefs.password, "password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            activity.prefs.password = it
            rows.refresh()
        }
    }
}
