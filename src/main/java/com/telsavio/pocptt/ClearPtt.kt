/*
 * Callable that asks the settings activity to clear the key learned for the PTT slot.
 */
package com.telsavio.pocptt

internal class ClearPtt(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.clear(SettingsActivity.Learn.PTT)
    }
}
