/*
 * Asks the user to confirm a full wipe of this device's stored data. On confirm, it clears the
 * prefs through the running service, or directly if there is none. It then schedules the launcher
 * activity to start about 400 ms later, stops the service, closes every activity and exits the
 * process.
 */
package com.telsavio.pocptt

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

class ClearDataAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setTitle("ล้างข้อมูลทั้งหมด?")
            .setMessage(
                "จะลบบัญชี, ห้อง/ห้องเฝ้าฟัง, รหัสองค์กร และการตั้งค่าทั้งหมดออกจากเครื่องนี้ (สำหรับส่งต่อหรือขายเครื่อง)\n" +
                        "ย้อนกลับไม่ได้"
            )
            .setPositiveButton("ล้างข้อมูล") { _, _ ->
                // Without a running service the prefs are wiped here.
                PttService.instance?.factoryClear() ?: Prefs(activity).clearAll()
                val restart = activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) }
                val pending = PendingIntent.getActivity(activity, 0, restart, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                (activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC, System.currentTimeMillis() + 400, pending)
                // runCatching swallows any failure to stop the service, so the exit below still
                // runs.
                runCatching { activity.stopService(Intent(activity, PttService::class.java)) }
                activity.finishAffinity()
                // The process ends before the alarm fires, so the relaunch starts in a new
                // process.
                Runtime.getRuntime().exit(0)
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }
}
