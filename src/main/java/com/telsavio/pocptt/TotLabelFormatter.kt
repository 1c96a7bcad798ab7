/*
 * Hands a time-out value in seconds to the activity's totLabel to get its display text.
 */
package com.telsavio.pocptt

class TotLabelFormatter(private val activity: AdvancedSettingsActivity) : (Int) -> String {
    override fun invoke(it: Int): String = activity.totLabel(it)
}
