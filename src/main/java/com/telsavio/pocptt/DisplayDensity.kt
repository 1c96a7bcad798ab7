package com.telsavio.pocptt

import android.content.Context
import android.util.Log

/**
 * Runtime display DENSITY override. Density scales every dp element on the whole
 * screen — buttons, spacing, layout — without changing the resolution.
 *
 * Set through WindowManagerService's forced density, reached by reflection since
 * the API is hidden.
 */
object DisplayDensity {
    const val PERM = "android.permission.WRITE_SECURE_SETTINGS"
    /** Selectable density steps (dpi). */
    val CHOICES = intArrayOf(72, 82, 92)

    fun granted(ctx: Context): Boolean =
        ctx.checkCallingOrSelfPermission(PERM) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Current effective density (dpi). */
    fun current(ctx: Context): Int = ctx.resources.displayMetrics.densityDpi

    /** Force [density] (dpi); 0 clears back to the system default. Returns success. */
    fun apply(density: Int): Boolean {
        return try {
            val wmg = Class.forName("android.view.WindowManagerGlobal")
            val wm = wmg.getMethod("getWindowManagerService").invoke(null) ?: return false
            // Any density of 0 or below takes the clearing branch.
            val ok = if (density > 0) {
                // The per-user method is tried first, with display 0 and user 0, then the older
                // form without a user argument.
                tryCall(wm, "setForcedDisplayDensityForUser", 0, density, 0)
                    || tryCall(wm, "setForcedDisplayDensity", 0, density)
            } else {
                tryCall(wm, "clearForcedDisplayDensityForUser", 0, 0)
                    || tryCall(wm, "clearForcedDisplayDensity", 0)
            }
            if (!ok) Log.w("DisplayDensity", "no density method on this ROM")
            ok
        } catch (t: Throwable) {
            Log.w("DisplayDensity", "set density failed: ${t.message}")
            false
        }
    }

    private fun tryCall(wm: Any, name: String, vararg args: Int): Boolean {
        return try {
            // getMethod matches exact parameter types, so primitive int is needed; boxed Integer
            // would not resolve.
            val types = Array(args.size) { Int::class.javaPrimitiveType!! }
            wm.javaClass.getMethod(name, *types).invoke(wm, *args.toTypedArray())
            true
        } catch (_: NoSuchMethodException) { false }
    }

    /** Current effective resolution, e.g. "1080x1920". */
    fun currentSize(ctx: Context): String {
        val dm = ctx.resources.displayMetrics
        return "${dm.widthPixels}x${dm.heightPixels}"
    }

    /** Clear BOTH forced size and density back to system defaults. */
    fun resetOverrides(): Boolean {
        val sizeOk = try {
            val wmg = Class.forName("android.view.WindowManagerGlobal")
            val wm = wmg.getMethod("getWindowManagerService").invoke(null)
            if (wm == null) {
                false
            } else {
                wm.javaClass.getMethod("clearForcedDisplaySize", Int::class.javaPrimitiveType!!)
                    .invoke(wm, 0)
                true
            }
        } catch (t: Throwable) {
            Log.w("DisplayDensity", "clear size failed: ${t.message}"); false
        }
        // Density is cleared even when clearing size failed; success needs both.
        val densityOk = apply(0)
        return sizeOk && densityOk
    }
}
