package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

internal class PttDownSummary(private val activity: AdvancedSettingsActivity) : Lambda<String>(0), Function0<String> {
    /**
     * Recomputed through shortOr on every call, so it follows later saves.
     */
    public override fun invoke(): String = activity.shortOr(activity.prefs.pttDownAction)
}
