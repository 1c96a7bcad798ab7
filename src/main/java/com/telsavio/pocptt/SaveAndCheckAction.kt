/*
 * Forwards invocation to the activity's save-and-check routine.
 */
package com.telsavio.pocptt

class SaveAndCheckAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = activity.saveAndCheck()
}
