package com.telsavio.pocptt

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.view.Surface
import android.view.WindowManager
import org.json.JSONObject

/**
 * Stop the UI from following the orientation sensor.
 *
 * `facts()` feeds the diagnose report: real/app size vs natural size, the raw
 * rotation, configuration orientation, density, device identity and whether the
 * accessibility service is enabled — all read-only API facts, no side effects.
 */
object ScreenLock {

    fun apply(a: Activity) {
        runCatching {
            // Any exception from the request is swallowed, so apply never throws.
            a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        }
    }

    /**
     * Map a display rotation + the real size onto the device's NATURAL size:
     * width and height are swapped when the display is rotated 90° or 270°.
     */
    fun natural(rotation: Int, w: Int, h: Int): Pair<Int, Int> {
        // rotation 90 with a real size of 2400x1080 gives a natural size of 1080x2400.
        val swapped = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        return if (swapped) h to w else w to h
    }

    fun facts(ctx: Context): JSONObject {
        val o = JSONObject()
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val d = wm.defaultDisplay
        val rot = d.rotation
        // Real size covers the full display. getSize gives the area available to the app.
        val real = Point().also { d.getRealSize(it) }
        val app = Point().also { d.getSize(it) }
        val (natW, natH) = natural(rot, real.x, real.y)
        // ROTATION_270 and any unexpected value both report "270".
        o.put("rot", when (rot) { Surface.ROTATION_0 -> "0"; Surface.ROTATION_90 -> "90"; Surface.ROTATION_180 -> "180"; else -> "270" })
        o.put("real", "${real.x}x${real.y}")
        o.put("app", "${app.x}x${app.y}")
        // A square natural size counts as portrait.
        o.put("natural", "${natW}x${natH} (${if (natH >= natW) "portrait" else "landscape"})")
        o.put("config", if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait")
        o.put("dpi", ctx.resources.displayMetrics.densityDpi)
        o.put("dev", "${Build.MANUFACTURER} ${Build.MODEL} (${Build.PRODUCT}) sdk${Build.VERSION.SDK_INT}")
        // Accessibility readback: our service is enabled if the list holds an
        // entry for our package naming PttAccessibilityService.
        val a11y = runCatching {
            val s = Settings.Secure.getString(
                ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: ""
            // Both the package prefix and the service class name must appear in the string.
            s.contains(ctx.packageName + "/") &&
                s.contains("PttAccessibilityService")
        }.getOrDefault(false)
        o.put("a11y", a11y)
        return o
    }
}
