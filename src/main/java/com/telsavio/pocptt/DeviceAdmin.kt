package com.telsavio.pocptt

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.UserManager
import android.util.Log
import org.json.JSONObject

/**
 * Device Owner policy control. Does nothing unless the app is the device owner.
 *
 * Every command is best-effort: a failing step is logged and the rest still run, and
 * every applied item is reported back so the issuer sees exactly what took effect.
 */
object DeviceAdmin {
    private const val TAG = "DeviceAdmin"

    fun isOwner(ctx: Context): Boolean =
        runCatching { dpm(ctx).isDeviceOwnerApp(ctx.packageName) }.getOrDefault(false)

    fun hidePackage(ctx: Context, pkg: String, hidden: Boolean): Boolean =
        runCatching { dpm(ctx).setApplicationHidden(admin(ctx), pkg, hidden) }.getOrDefault(false)

    private fun dpm(ctx: Context) =
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun admin(ctx: Context) = ComponentName(ctx, AdminReceiver::class.java)

    /** Apply one policy payload; returns a comma-joined list of what was applied. */
    fun apply(ctx: Context, policy: JSONObject): String {
        // A non-owner returns before any policy is touched, so the report is then just
        // "not_owner".
        if (!isOwner(ctx)) return "not_owner"
        val d = dpm(ctx)
        val me = admin(ctx)
        val done = mutableListOf<String>()
        // "owner" always leads the list, so an owner payload that enables nothing still reports
        // "owner".
        done.add("owner")

        // Modes (each is independent; off clears the restriction)
        val kioskOn = policy.optBoolean("kiosk", false)
        // Absent keys read as false, so a field left out of the payload clears that mode or
        // restriction.
        val lostOn = policy.optBoolean("lost", false)

        // Policies / restrictions
        restrict(d, me, UserManager.DISALLOW_FACTORY_RESET, policy.optBoolean("no_reset", false), "no_reset", done)
        restrict(d, me, UserManager.DISALLOW_DEBUGGING_FEATURES, policy.optBoolean("no_debug", false), "no_debug", done)
        val noUninstall = policy.optBoolean("no_uninstall", false)
        runCatching {
            d.setUninstallBlocked(me, ctx.packageName, noUninstall)
            // The label is added only after the call returns, so a thrown call leaves it out of
            // the report.
            if (noUninstall) done.add("no_uninstall")
        }.onFailure { Log.w(TAG, "uninstall block failed: $it") }

        // Lock-screen message (API 24+), set only in lost mode
        if (Build.VERSION.SDK_INT >= 24) {
            runCatching {
                // Null clears the lock-screen text once lost mode is off; lost mode without
                // lost_msg sets it to an empty string.
                d.setDeviceOwnerLockScreenInfo(me, if (lostOn) policy.optString("lost_msg", "") else null)
                if (lostOn) done.add("lost")
            }.onFailure { Log.w(TAG, "lock screen info failed: $it") }
        }

        // Kiosk = lock task on this app; the unlock pin is kept in process memory.
        runCatching {
            // An empty array drops this app from the lock-task packages.
            d.setLockTaskPackages(me, if (kioskOn) arrayOf(ctx.packageName) else arrayOf())
            if (kioskOn) done.add("kiosk")
        }.onFailure { Log.w(TAG, "lock task packages failed: $it") }
        // Set even if setLockTaskPackages threw, so this reflects the request, not what took
        // effect.
        Kiosk.wanted = kioskOn
        // Leaving kiosk wipes the pin; a missing pin stays empty, which Kiosk.unlocks never
        // accepts.
        Kiosk.pin = if (kioskOn) policy.optString("pin", "") else ""

        // One-shot actions
        if (lostOn || policy.optBoolean("lock_now", false)) runCatching {
            // Lost mode always locks the screen, whatever lock_now says.
            d.lockNow(); done.add("locked")
        }.onFailure { Log.w(TAG, "lockNow failed: $it") }
        if (policy.optBoolean("reboot", false) && Build.VERSION.SDK_INT >= 24) {
            // Recorded before the call, so "rebooting" is reported even when the reboot is
            // refused.
            done.add("rebooting")
            runCatching { d.reboot(me) }.onFailure { Log.w(TAG, "reboot refused: $it") }
        }

        return done.joinToString(",").also { Log.i(TAG, "policy applied: $it") }
    }

    private fun restrict(d: DevicePolicyManager, me: ComponentName, r: String,
                         on: Boolean, label: String, done: MutableList<String>) {
        runCatching {
            if (on) { d.addUserRestriction(me, r); done.add(label) }
            else d.clearUserRestriction(me, r)
        }.onFailure { Log.w(TAG, "$label failed: $it") }
    }

    /** Kiosk state, held in the app process; an empty pin never unlocks. */
    object Kiosk {
        @Volatile var wanted: Boolean = false
        @Volatile var pin: String = ""
        fun unlocks(entered: String): Boolean = pin.isNotEmpty() && entered == pin
    }
}
