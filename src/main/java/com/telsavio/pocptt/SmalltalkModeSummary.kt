/*
 * Returns the stored mode's label, or the first label when the index is out of range.
 */
package com.telsavio.pocptt

internal class SmalltalkModeSummary(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String =
        Prefs.SMALLTALK_MODE_LABELS.getOrElse(activity.prefs.smalltalkMode) { Prefs.SMALLTALK_MODE_LABELS[0] }
}
