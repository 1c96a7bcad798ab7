/*
 * Reads the dblTapWake preference from the activity afresh on each call.
 */
package com.telsavio.pocptt

internal class DblTapWakeGetter(private val activity: AdvancedSettingsActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.prefs.dblTapWake
}
