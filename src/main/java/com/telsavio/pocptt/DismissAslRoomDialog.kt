/*
 * Callable that dismisses the one dialog it was constructed with, and no other.
 */
package com.telsavio.pocptt

import androidx.appcompat.app.AlertDialog

internal class DismissAslRoomDialog(private val dlg: AlertDialog) : () -> Unit {
    override fun invoke() {
        dlg.dismiss()
    }
}
