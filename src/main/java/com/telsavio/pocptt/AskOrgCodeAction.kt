/*
 * Wraps the activity's org-code prompt as a no-argument callback.
 */
package com.telsavio.pocptt

class AskOrgCodeAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.askOrgCode()
    }
}
