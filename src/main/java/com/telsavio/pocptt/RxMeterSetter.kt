/*
 * Writes the given value into the activity's rxMeterOn preference.
 */
package com.telsavio.pocptt

internal class RxMeterSetter(private val activity: AdvancedSettingsActivity) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) { activity.prefs.rxMeterOn = v }
}
