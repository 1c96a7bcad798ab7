/*
 * Formats the stored screenOffSec through ScreenTimeout.label on each call.
 */
package com.telsavio.pocptt

internal class ScreenTimeoutLabelGetter(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = ScreenTimeout.label(activity.prefs.screenOffSec)
}
