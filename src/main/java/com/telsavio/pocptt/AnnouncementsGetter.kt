/*
 * Reads the announcementsOn preference from the activity afresh on each call.
 */
package com.telsavio.pocptt

internal class AnnouncementsGetter(private val activity: AdvancedSettingsActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.prefs.announcementsOn
}
