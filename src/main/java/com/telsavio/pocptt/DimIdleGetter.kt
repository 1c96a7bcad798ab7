/*
 * Reads the dimIdle preference from the activity afresh on each call.
 */
package com.telsavio.pocptt

internal class DimIdleGetter(private val activity: AdvancedSettingsActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.prefs.dimIdle
}
