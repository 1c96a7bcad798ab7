/*
 * Renders the stored hang time in milliseconds, e.g. "500 ms".
 */
package com.telsavio.pocptt

internal class SmalltalkHangLabel(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = "${activity.prefs.smalltalkHangMs} ms"
}
