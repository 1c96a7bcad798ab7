package com.telsavio.pocptt

internal class BuildPages4PosPublic2(
    private val host: AdvancedSettingsActivity,
) : (Boolean) -> Unit {
    /**
     * Also sets cfgDirty, marking the configuration as changed.
     */
    override fun invoke(it: Boolean) { host.prefs.posPublic = it; host.prefs.cfgDirty = true }
}
