/*
 * Returns the activity's smalltalk key label, read fresh on every call.
 */
package com.telsavio.pocptt

internal class SmalltalkKeyLabel(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = activity.smalltalkKeyLabel()
}
