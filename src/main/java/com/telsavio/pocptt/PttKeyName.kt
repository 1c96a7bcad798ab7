/*
 * Supplies a display name for the stored PTT key code, using the activity's keyName.
 */
package com.telsavio.pocptt

internal class PttKeyName(private val activity: SettingsActivity) : () -> String {
    override fun invoke(): String = activity.keyName(activity.prefs.pttKey)
}
