/*
 * Stores the picked timeout, applies it through ScreenTimeout, then refreshes the rows.
 */
package com.telsavio.pocptt

internal class ScreenTimeoutSetter(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        // which == index into CHOICES
        activity.prefs.screenOffSec = ScreenTimeout.CHOICES[which]
        // A "warn" result from apply prompts for the screen write permission before the rows
        // refresh.
        if (ScreenTimeout.apply(activity, activity.prefs.screenOffSec) == "warn") activity.promptScreenWritePerm()
        rows.refresh()
    }
}
