/*
 * Opens a theme dialog over three AppCompat night modes labelled by themeLabel, and passes the
 * same modes array to ThemeModeSetter.
 */
package com.telsavio.pocptt

import androidx.appcompat.app.AppCompatDelegate

internal class ThemeChoice(private val activity: AdvancedSettingsActivity) : () -> Unit {
    override fun invoke() {
        val modes = intArrayOf(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // An unknown stored mode gives -1, which is coerced to 0, so MODE_NIGHT_NO is preselected.
        val cur = modes.indexOf(activity.prefs.themeMode).coerceAtLeast(0)
        SettingsUi.choice(activity, "\u0e18\u0e35\u0e21\u0e2a\u0e35", modes.map { activity.themeLabel(it) }.toTypedArray(), cur, ThemeModeSetter(activity, modes))
    }
}
