/*
 * Shows a long toast that names the accessibility service to enable, then opens the system
 * accessibility settings.
 */
package com.telsavio.pocptt

import android.content.Intent
import android.provider.Settings
import android.widget.Toast

internal class OpenAccessibilitySettings(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        Toast.makeText(activity, "เปิดสิทธิ์ให้ \"PoC PTT ปุ่มลัด (จอดับ)\"", Toast.LENGTH_LONG).show()
        // runCatching keeps a failed launch from propagating as an exception.
        runCatching { activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
    }
}
