package com.telsavio.pocptt

class AprsSymbolLabel(private val activity: SettingsActivity) : () -> String {
    /**
     * The symbol's label; a code not in APRS_SYMBOLS shows as stored.
     */
    override fun invoke(): String =
        activity.APRS_SYMBOLS.firstOrNull { it.first == activity.prefs.aprsSymbol }?.second ?: activity.prefs.aprsSymbol
}
