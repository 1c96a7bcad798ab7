package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

internal class PttUpActionSummary(private val activity: AdvancedSettingsActivity) : Lambda<String>(0), Function0<String> {
    /**
     * Uses the same shortOr formatting as the down-action summary, applied to pttUpAction.
     */
    public override fun invoke(): String = activity.shortOr(activity.prefs.pttUpAction)
}
