/*
 * Builds the row summary from the stored central URL using shortOr.
 */
package com.telsavio.pocptt

internal class CentralUrlSummary(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = activity.shortOr(activity.prefs.centralUrl)
}
