/*
 * Writes the key-probe switch state to prefs without refreshing rows or reconnecting.
 */
package com.telsavio.pocptt

internal class KeyProbeToggle(private val activity: AdvancedSettingsActivity) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        activity.prefs.keyProbe = it
    }
}
