package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

internal class ServerUrlSummary(private val activity: AdvancedSettingsActivity) : Lambda<String>(0), Function0<String> {
    /**
     * Recomputed from the stored server URL through shortOr on every call.
     */
    public override fun invoke(): String = activity.shortOr(activity.prefs.serverUrl)
}
