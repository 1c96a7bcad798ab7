/*
 * Maps a boolean toggle either to the activity's org-code prompt or to clearing the stored code.
 */
package com.telsavio.pocptt

import android.widget.Toast

class OrgCodeSwitch(private val activity: SettingsActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // เปิด = ถามรหัสองค์กร,
        // ปิด = ล้างรหัสทันทีแล้วกลับไปใช้บัญชีทั่วไป
        if (on) {
            activity.askOrgCode()
        } else {
            activity.prefs.orgCode = ""
            // The rebuild lets rows that read the org code show its cleared state.
            activity.pager.rebuild()
            Toast.makeText(activity, "กลับไปใช้บัญชีทั่วไป", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
