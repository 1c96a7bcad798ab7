/*
 * Supplies the label that ScreenTimeout.osLabel builds for the activity, fetched on each call.
 */
package com.telsavio.pocptt

internal class OsScreenTimeoutLabel(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = ScreenTimeout.osLabel(activity)
}
