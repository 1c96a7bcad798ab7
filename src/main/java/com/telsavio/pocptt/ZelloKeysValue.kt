package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

internal class ZelloKeysValue(private val activity: AdvancedSettingsActivity) : Lambda<Boolean>(0), Function0<Boolean> {
    /**
     * The flag is read on every call, so the switch follows the current stored flag.
     */
    public override fun invoke(): Boolean = activity.prefs.zelloKeys
}
