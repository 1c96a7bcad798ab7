/*
 * Reads the readyChimeOn preference from the activity afresh on each call.
 */
package com.telsavio.pocptt

internal class ReadyChimeGetter(private val activity: AdvancedSettingsActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.prefs.readyChimeOn
}
