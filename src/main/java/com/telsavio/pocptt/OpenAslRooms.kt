/*
 * Callable that asks the settings activity to open its ASL rooms screen.
 */
package com.telsavio.pocptt

internal class OpenAslRooms(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.openAslRooms()
    }
}
