package com.telsavio.pocptt

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import androidx.core.view.ViewCompat

/**
 * Focus highlight for D-pad/knob navigation. Every visible, focusable plain Button
 * scales up, lifts and takes an amber background tint while focused, with a quick
 * ~120ms animation.
 *
 * Opt-in per screen by calling [apply] at the end of its UI build.
 */
object FocusHighlight {
    private const val FOCUS_AMBER = 0xFFFFC107.toInt() // amber

    /** Attach the highlight scheme to every eligible Button under [root]. */
    fun apply(root: View) = walk(root)

    private fun walk(v: View) {
        // Children are visited before the view itself, so every nested button is reached.
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        if (isTarget(v)) attach(v)
    }

    private fun isTarget(v: View): Boolean =
        v.isFocusable && v.visibility == View.VISIBLE &&
            v is android.widget.Button && v !is CompoundButton

    // Decision buttons: a flat rounded fill that turns amber, with dark text and
    // a ▶ marker, while focused.
    fun decision(b: Button, fill: Int) {
        val d = b.resources.displayMetrics.density
        // The label is captured once; text set later is overwritten on the next focus change.
        val label = b.text.toString()
        fun bg(focused: Boolean) = GradientDrawable().apply {
            cornerRadius = 6f * d
            setColor(if (focused) FOCUS_AMBER else fill)
        }
        ViewCompat.setBackground(b, bg(false))
        // Replaces any focus listener already on the button, as attach does too.
        b.setOnFocusChangeListener { v, focused ->
            ViewCompat.setBackground(v, bg(focused))
            (v as android.widget.Button).text = if (focused) "▶ $label" else label
            v.setTextColor(if (focused) Color.parseColor("#1A1A1A") else 0xFFFFFFFF.toInt())
        }
    }

    private fun attach(v: View) {
        val lift = 8f * v.resources.displayMetrics.density // elevation while focused
        // The tint is captured at attach time and restored on blur, so later tint changes are lost
        // after the first focus.
        val resting: ColorStateList? = ViewCompat.getBackgroundTintList(v)
        v.setOnFocusChangeListener { view, focused ->
            // Focused: scale up, raise elevation and tint amber; restore on blur.
            view.animate().scaleX(if (focused) 1.10f else 1.0f)
                .scaleY(if (focused) 1.10f else 1.0f).setDuration(120).start()
            ViewCompat.setElevation(view, if (focused) lift else 0f)
            if (view is android.widget.Button) {
                ViewCompat.setBackgroundTintList(view, if (focused) AMBER else resting)
            }
        }
    }

    /**
     * Built once and shared by every attached button.
     */
    private val AMBER: ColorStateList = ColorStateList.valueOf(FOCUS_AMBER)
}
