package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

internal class CentralUrlSaver(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : Lambda<Unit>(1), Function1<String, Unit> {
    public override fun invoke(it: String) {
        // Trimmed but not defaulted, so an empty entry stores an empty URL.
        activity.prefs.centralUrl = it.trim()
        rows.refresh()
        activity.reconnect()
    }
}
