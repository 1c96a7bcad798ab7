/*
 * Supplies a display name for the stored channel-up key code, using the activity's keyName.
 */
package com.telsavio.pocptt

internal class ChUpKeyName(private val activity: SettingsActivity) : () -> String {
    override fun invoke(): String = activity.keyName(activity.prefs.chUpKey)
}
