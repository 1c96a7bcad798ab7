/*
 * Callable that asks the settings activity to start learning a key for the DOWN slot.
 */
package com.telsavio.pocptt

internal class ArmDown(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.arm(SettingsActivity.Learn.DOWN)
    }
}
