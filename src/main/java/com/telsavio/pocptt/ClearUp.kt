/*
 * Callable that asks the settings activity to clear the key learned for the UP slot.
 */
package com.telsavio.pocptt

internal class ClearUp(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.clear(SettingsActivity.Learn.UP)
    }
}
