/*
 * Writes the given value into the activity's dblTapWake preference.
 */
package com.telsavio.pocptt

internal class DblTapWakeSetter(private val activity: AdvancedSettingsActivity) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) { activity.prefs.dblTapWake = v }
}
