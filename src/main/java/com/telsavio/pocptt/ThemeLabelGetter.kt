package com.telsavio.pocptt

/**
 * Labels the stored themeMode through the activity's themeLabel.
 */
internal class ThemeLabelGetter(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = activity.themeLabel(activity.prefs.themeMode)
}
