/*
 * Forwards the callback to the activity's room manager opener.
 */
package com.telsavio.pocptt

class OpenRoomManagerAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.openRoomManager()
    }
}
