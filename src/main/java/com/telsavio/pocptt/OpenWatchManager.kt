/*
 * Callable that asks the settings activity to open its watch manager screen.
 */
package com.telsavio.pocptt

internal class OpenWatchManager(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.openWatchManager()
    }
}
