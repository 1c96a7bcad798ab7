/*
 * Masks the password as a dash when empty, otherwise fixed dots hiding its length.
 */
package com.telsavio.pocptt

class PasswordSummary(private val activity: SettingsActivity) : () -> String {
    override fun invoke() = if (activity.prefs.password.isEmpty()) "—" else "••••••"
}
