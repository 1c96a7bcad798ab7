/*
 * Callable that asks the settings activity to clear the key learned for the SOS slot.
 */
package com.telsavio.pocptt

internal class ClearSos(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.clear(SettingsActivity.Learn.SOS)
    }
}
