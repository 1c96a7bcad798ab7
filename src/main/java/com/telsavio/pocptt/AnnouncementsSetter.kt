/*
 * Writes the given value into the activity's announcementsOn preference.
 */
package com.telsavio.pocptt

internal class AnnouncementsSetter(private val activity: AdvancedSettingsActivity) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) { activity.prefs.announcementsOn = v }
}
