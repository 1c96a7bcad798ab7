/*
 * Saves the night mode at the picked index and applies it as the AppCompat default.
 */
package com.telsavio.pocptt

import androidx.appcompat.app.AppCompatDelegate

internal class ThemeModeSetter(
    private val activity: AdvancedSettingsActivity,
    private val modes: IntArray,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        // which indexes the modes array that ThemeChoice labelled, so the position matches the
        // mode.
        activity.prefs.themeMode = modes[which]
        AppCompatDelegate.setDefaultNightMode(modes[which])
    }
}
