/*
 * Labels the stored sensitivity using the shared Prefs.smalltalkSensLabel formatter.
 */
package com.telsavio.pocptt

internal class SmalltalkSensLabel(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = Prefs.smalltalkSensLabel(activity.prefs.smalltalkSensitivity)
}
