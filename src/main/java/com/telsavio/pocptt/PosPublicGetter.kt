/*
 * Returns the host's stored posPublic flag each time it is invoked.
 */
package com.telsavio.pocptt

internal class PosPublicGetter(
    private val host: AdvancedSettingsActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = host.prefs.posPublic
}
