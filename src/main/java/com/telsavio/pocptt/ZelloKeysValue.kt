/*
 * Reads the stored Zello-keys switch state from prefs.
 */
package com.telsavio.pocptt

internal class ZelloKeysValue(private val activity: AdvancedSettingsActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.prefs.zelloKeys
}
