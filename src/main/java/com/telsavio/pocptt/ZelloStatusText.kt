/*
 * Reports off when Zello keys are disabled and a warning when the service reports a conflict.
 * Otherwise, including when no service is running, it reports usable.
 */
package com.telsavio.pocptt

internal class ZelloStatusText(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String = when {
        !activity.prefs.zelloKeys -> "ปิดอยู่"
        PttService.instance?.zelloConflict() == true -> "⚠ ชนกับ Zello"
        else -> "ใช้งานได้"
    }
}
