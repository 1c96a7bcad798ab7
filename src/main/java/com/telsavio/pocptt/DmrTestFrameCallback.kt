package com.telsavio.pocptt

import android.widget.TextView
import kotlin.jvm.internal.Ref

class DmrTestFrameCallback(
    private val lastSrc: Ref.IntRef,
    private val activity: SettingsActivity,
    private val view: TextView,
    private val log: StringBuilder,
) : (Int, Int, Int, Int, ByteArray) -> Unit {
    override fun invoke(src: Int, dst: Int, third: Int, fourth: Int, bytes: ByteArray) {
        // A line is logged only when the source changes, so a run of frames from one talker logs
        // once.
        if (src != lastSrc.element) {
            lastSrc.element = src
            testDmrProfileSay(activity, view, log, "🎤 ได้ยิน $src → TG $dst")
        }
    }
}
