package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

/**
 * Writes the switch state straight to prefs and refreshes no rows.
 */
internal class KeyProbeToggle(private val activity: AdvancedSettingsActivity) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    public override fun invoke(it: Boolean) {
        activity.prefs.keyProbe = it
    }
}
