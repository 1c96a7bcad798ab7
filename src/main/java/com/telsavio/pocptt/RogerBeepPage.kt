package com.telsavio.pocptt

/**
 * Opens the "เสียงท้ายคีย์" page on the settings pager.
 */
internal class RogerBeepPage(private val activity: AdvancedSettingsActivity) : () -> Unit {
    override fun invoke() {
        // Pushes a new pager page whose rows RogerBeepRows builds.
        activity.pager.push("เสียงท้ายคีย์", RogerBeepRows(activity))
    }
}
