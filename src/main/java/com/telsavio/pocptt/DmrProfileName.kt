/*
 * Returns the active local DMR profile's name, or a fixed Thai placeholder when no profile is
 * active.
 */
package com.telsavio.pocptt

internal class DmrProfileName(private val activity: SettingsActivity) : () -> String {
    override fun invoke(): String = LocalDmr.active(activity)?.name ?: "ยังไม่ได้ตั้ง"
}
