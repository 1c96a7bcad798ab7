/*
 * Reads the rxMeterOn preference from the activity afresh on each call.
 */
package com.telsavio.pocptt

internal class RxMeterGetter(private val activity: AdvancedSettingsActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.prefs.rxMeterOn
}
