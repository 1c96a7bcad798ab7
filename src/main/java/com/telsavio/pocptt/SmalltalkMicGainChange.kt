package com.telsavio.pocptt

internal class SmalltalkMicGainChange(private val activity: AdvancedSettingsActivity, private val rows: RowList) : (Int) -> Unit {
    override fun invoke(v: Int) {
        activity.prefs.smalltalkMicGain = v
        // Applies the new gain to the running service, if there is one.
        PttService.instance?.reloadMicGain()
        // Runs even when no service is running, so the label still updates.
        rows.refresh()
    }
}
