/*
 * Callable that asks the settings activity to clear the key learned for the DOWN slot.
 */
package com.telsavio.pocptt

internal class ClearDown(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.clear(SettingsActivity.Learn.DOWN)
    }
}
