/*
 * Saves the chosen action mode to prefs, then returns the pager to its root page.
 */
package com.telsavio.pocptt

internal class ActionModeSetter(
    private val host: AdvancedSettingsActivity,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        host.prefs.actionMode = it; host.pager.showRoot()
    }
}
