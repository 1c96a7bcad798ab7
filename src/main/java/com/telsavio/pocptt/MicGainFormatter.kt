/*
 * Formats a gain value through the mic_gain_fmt string resource, passing the value as its
 * argument.
 */
package com.telsavio.pocptt

internal class MicGainFormatter(
    private val host: AdvancedSettingsActivity,
) : (Int) -> String {
    override fun invoke(it: Int): String {
        return host.getString(R.string.mic_gain_fmt, it)
    }
}
