package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

internal class PttDownActionSaver(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : Lambda<Unit>(1), Function1<String, Unit> {
    public override fun invoke(it: String) {
        // Only outer whitespace is trimmed, and an empty result is stored as empty with no
        // default.
        activity.prefs.pttDownAction = it.trim()
        rows.refresh()
    }
}
