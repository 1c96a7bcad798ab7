/*
 * Formats a gain value for display through the watch_gain_fmt string resource.
 */
package com.telsavio.pocptt

internal class WatchGainLabel(private val activity: SettingsActivity) : (Int) -> String {
    override fun invoke(value: Int): String = activity.getString(R.string.watch_gain_fmt, value)
}
