/*
 * Writes the given value into the activity's dimIdle preference.
 */
package com.telsavio.pocptt

internal class DimIdleSetter(private val activity: AdvancedSettingsActivity) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) { activity.prefs.dimIdle = v }
}
