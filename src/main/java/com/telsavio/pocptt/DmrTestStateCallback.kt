/*
 * Turns DmrLink state changes during a profile test into Thai progress lines in the dialog log
 * through testDmrProfileSay. The states it reports are login sent, DMR ID accepted, password
 * accepted, connected and listening, and failure; any other state adds nothing.
 */
package com.telsavio.pocptt

import android.widget.TextView
import com.telsavio.pocptt.net.DmrLink

/** Live test session — feeds the dialog log. */
class DmrTestStateCallback(
    private val link: DmrLink,
    private val activity: SettingsActivity,
    private val view: TextView,
    private val log: StringBuilder,
) : (DmrLink.State) -> Unit {
    override fun invoke(st: DmrLink.State) {
        when (st) {
            DmrLink.State.SENT_LOGIN ->
                testDmrProfileSay(activity, view, log, "→ ส่งคำขอล็อกอิน…")
            // Reaching SENT_KEY is reported as the server having accepted the DMR ID, and
            // SENT_CONFIG as the password being correct.
            DmrLink.State.SENT_KEY ->
                testDmrProfileSay(activity, view, log, "✅ เซิร์ฟเวอร์รับ DMR ID · ส่งรหัสผ่าน…")
            DmrLink.State.SENT_CONFIG ->
                testDmrProfileSay(activity, view, log, "✅ รหัสผ่านถูกต้อง · ส่งข้อมูลสถานี…")
            DmrLink.State.RUNNING -> {
                testDmrProfileSay(activity, view, log,
                    "🟢 เชื่อมต่อสำเร็จ — กำลังฟังว่ามีใครพูดไหม (10 วินาที)")
            }
            // The reason text comes from link.failure, not from the state value.
            DmrLink.State.FAILED ->
                testDmrProfileSay(activity, view, log, "❌ ${link.failure}")
            else -> {}
        }
    }
}
