/*
 * Label supplier that returns the saved call channel, or a dash when that string is empty.
 */
package com.telsavio.pocptt

internal class CallChannelLabel(private val activity: SettingsActivity) : () -> String {
    override fun invoke(): String = activity.prefs.callChannel.ifEmpty { "—" }
}
