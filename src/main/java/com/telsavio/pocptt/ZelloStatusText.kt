package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

internal class ZelloStatusText(private val activity: AdvancedSettingsActivity) : Lambda<String>(0), Function0<String> {
    /**
     * The disabled check wins over the conflict check. With no service running, a conflict never
     * shows.
     */
    public override fun invoke(): String = when {
        !activity.prefs.zelloKeys -> "ปิดอยู่"
        PttService.instance?.zelloConflict() == true -> "⚠ ชนกับ Zello"
        else -> "ใช้งานได้"
    }
}
