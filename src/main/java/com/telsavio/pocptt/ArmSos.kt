/*
 * Callable that asks the settings activity to start learning a key for the SOS slot.
 */
package com.telsavio.pocptt

internal class ArmSos(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.arm(SettingsActivity.Learn.SOS)
    }
}
