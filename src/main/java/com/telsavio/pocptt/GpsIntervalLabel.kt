package com.telsavio.pocptt

internal class BuildPages4IntervalLabel1(
    private val host: AdvancedSettingsActivity,
) : () -> String {
    override fun invoke(): String {
        // Same seconds suffix as BuildPages4StepsLabel1, so row and picker agree.
        return  "${host.prefs.gpsIntervalSec} วิ"
    }
}
