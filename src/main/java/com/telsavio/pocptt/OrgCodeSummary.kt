/*
 * Returns the stored organization code as is, empty when none is set.
 */
package com.telsavio.pocptt

class OrgCodeSummary(private val activity: SettingsActivity) : () -> String {
    override fun invoke(): String {
        return activity.prefs.orgCode
    }
}
