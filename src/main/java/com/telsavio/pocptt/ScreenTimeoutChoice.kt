/*
 * Opens a dialog that lists each ScreenTimeout.CHOICES entry by its label and passes the picked
 * index to ScreenTimeoutSetter.
 */
package com.telsavio.pocptt

internal class ScreenTimeoutChoice(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        // If the stored seconds are not in CHOICES, indexOf gives -1, which is coerced to 0.
        SettingsUi.choice(activity, "\u0e1e\u0e31\u0e01\u0e2b\u0e19\u0e49\u0e32\u0e08\u0e2d (\u0e14\u0e31\u0e1a)",
            ScreenTimeout.CHOICES.map { ScreenTimeout.label(it) }.toTypedArray(),
            ScreenTimeout.CHOICES.indexOf(activity.prefs.screenOffSec).coerceAtLeast(0),
            ScreenTimeoutSetter(activity, rows))
    }
}
