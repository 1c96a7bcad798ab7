/*
 * Reports whether a non-empty organization code is stored in the prefs.
 */
package com.telsavio.pocptt

class HasOrgCodeCheck(private val activity: SettingsActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        return activity.prefs.orgCode.isNotEmpty()
    }
}
