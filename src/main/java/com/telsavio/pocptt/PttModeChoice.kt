package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

internal class PttModeChoice(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : Lambda<Unit>(1), Function1<Int, Unit> {
    public override fun invoke(it: Int) {
        // The new mode is stored before the refresh so that the rows read the updated value.
        activity.prefs.pttMode = it
        rows.refresh()
    }
}
