/*
 * Shows the stored alert volume as a percent, so 40 becomes "40%".
 */
package com.telsavio.pocptt

class AlertVolSummary(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke() = "${activity.prefs.alertVolPct}%"
}
