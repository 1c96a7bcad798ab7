/*
 * Saves the given posPublic flag and marks the config dirty.
 */
package com.telsavio.pocptt

internal class PosPublicSetter(
    private val host: AdvancedSettingsActivity,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { host.prefs.posPublic = it; host.prefs.cfgDirty = true }
}
