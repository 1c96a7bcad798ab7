/*
 * Callable that asks the settings activity to start learning a key for the UP slot.
 */
package com.telsavio.pocptt

internal class ArmUp(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.arm(SettingsActivity.Learn.UP)
    }
}
