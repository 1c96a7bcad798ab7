/*
 * Opens a step picker over SMALLTALK_HANG_STEPS, starting at the stored hang time. Picks are saved
 * through SmalltalkHangChange.
 */
package com.telsavio.pocptt

internal class SmalltalkHangStepsRow(private val activity: AdvancedSettingsActivity, private val rows: RowList) : () -> Unit {
    override fun invoke() {
        SettingsUi.steps(activity, "หน่วงก่อนหยุดเมื่อเงียบ", Prefs.SMALLTALK_HANG_STEPS, activity.prefs.smalltalkHangMs, HangMsLabel, SmalltalkHangChange(activity, rows))
    }
}
