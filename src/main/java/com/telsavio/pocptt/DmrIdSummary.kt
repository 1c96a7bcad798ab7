/*
 * Gives the stored DMR ID as text, or a dash when it is not positive.
 */
package com.telsavio.pocptt

class DmrIdSummary(private val activity: SettingsActivity) : () -> String {
    override fun invoke(): String {
        return if (activity.prefs.dmrId > 0) activity.prefs.dmrId.toString() else "—"
    }
}
