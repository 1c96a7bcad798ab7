/*
 * Opens SettingsUi.choice over the gps_modes labels at the stored mode's index, handing the picked
 * index to GpsModeSetter.
 */
package com.telsavio.pocptt

internal class GpsModeChoice(
    private val host: AdvancedSettingsActivity,
    private val rows: RowList,
) : () -> Unit {
    override fun invoke() {
        // indexOf gives -1 for a mode missing from GPS_VALUES, so coerceAtLeast(0) falls back to
        // the first entry.
        SettingsUi.choice(host, "ส่งตำแหน่ง",
            host.resources.getStringArray(R.array.gps_modes), AdvancedSettingsActivity.GPS_VALUES.indexOf(host.prefs.gpsMode).coerceAtLeast(0),
            GpsModeSetter(host, rows))
    }
}
