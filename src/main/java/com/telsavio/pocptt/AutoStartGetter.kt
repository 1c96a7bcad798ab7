/*
 * Returns the host's stored auto-start flag each time it is invoked.
 */
package com.telsavio.pocptt

internal class AutoStartGetter(
    private val host: AdvancedSettingsActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = host.prefs.autoStart
}
