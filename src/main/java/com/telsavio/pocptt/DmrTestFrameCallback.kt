/*
 * Logs a "heard" line during a DMR test whenever the talking source changes.
 */
package com.telsavio.pocptt

import android.widget.TextView

class DmrTestFrameCallback(
    private val activity: SettingsActivity,
    private val view: TextView,
    private val log: StringBuilder,
) : (Int, Int, Int, Int, ByteArray) -> Unit {
    /**
     * Starts at 0, so the first frame from any nonzero src is logged.
     */
    private var lastSrc = 0

    override fun invoke(src: Int, dst: Int, slot: Int, frameType: Int, burst: ByteArray) {
        if (src != lastSrc) {
            lastSrc = src
            testDmrProfileSay(activity, view, log, "🎤 ได้ยิน $src → TG $dst")
        }
    }
}
