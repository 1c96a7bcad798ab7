/*
 * Callable that asks the settings activity to start learning a key for the PTT slot.
 */
package com.telsavio.pocptt

internal class ArmPtt(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.arm(SettingsActivity.Learn.PTT)
    }
}
