/*
 * Sends a problem report in category cat through PttService and shows a toast with the outcome.
 */
package com.telsavio.pocptt

import android.widget.Toast

internal class ReportProblemCallback(
    private val cat: String,
    private val activity: SettingsActivity,
) : (String) -> Unit {

    override fun invoke(txt: String) {
        // With no running service instance, ok is false, so the user sees the offline message.
        val ok = PttService.instance?.sendReport(cat, txt.trim())
        ?: false
        Toast.makeText(
            activity,
            if (ok) "กำลังส่ง…" else "ยังไม่ได้เชื่อมต่อ — ลองใหม่เมื่อออนไลน์",
            Toast.LENGTH_LONG,
        ).show()
    }
}
