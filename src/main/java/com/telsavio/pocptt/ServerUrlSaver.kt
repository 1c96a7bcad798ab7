package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

internal class ServerUrlSaver(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : Lambda<Unit>(1), Function1<String, Unit> {
    public override fun invoke(it: String) {
        // Blank or whitespace-only input falls back to the built-in WebSocket URL, so the stored
        // value is never empty.
        activity.prefs.serverUrl = it.trim().ifEmpty { Prefs.DEFAULT_URL }
        rows.refresh()
        activity.reconnect()
    }
}
