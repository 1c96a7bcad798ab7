/*
 * Writes the given value into the activity's readyChimeOn preference.
 */
package com.telsavio.pocptt

internal class ReadyChimeSetter(private val activity: AdvancedSettingsActivity) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) { activity.prefs.readyChimeOn = v }
}
