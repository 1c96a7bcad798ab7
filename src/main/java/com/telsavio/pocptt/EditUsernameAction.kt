package com.telsavio.pocptt

class EditUsernameAction(private val activity: SettingsActivity, private val rows: RowList) :
    () -> Unit {
    override fun invoke() {
        // The note shows the org-prefixed login name only when an org code is set.
        SettingsUi.text(
            activity,
            "ชื่อผู้ใช้",
            activity.prefs.usernameLocal,
            "username",
            note = if (activity.prefs.orgCode.isEmpty()) "" else "จะเข้าใช้เป็น ${activity.prefs.orgCode}.${activity.prefs.usernameLocal}"
        ) {
            // Input is trimmed before storing.
            activity.prefs.username = it.trim()
            rows.refresh()
        }
    }
}
