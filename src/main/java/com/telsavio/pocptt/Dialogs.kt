package com.telsavio.pocptt

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog

/**
 * Dialog plumbing shared by every screen that pops an [AlertDialog]:
 *
 * - **On a small screen** (smallest width under [SMALL_DP]), dialogs fill the window so
 *   a list + button row both fit on one screen.
 * - **UP/DOWN past the end of a list moves into the button row** (and back up into the list
 *   from the buttons) instead of doing nothing.
 */
object Dialogs {

    /** Small-screen (handheld/knob) threshold in *smallest-width dp*. */
    private const val SMALL_DP = 360

    /** True on a handheld-class (small smallest-width) screen — where full-screen dialogs + D-pad rows pay off. */
    fun isSmallScreen(ctx: Context): Boolean {
        // For example, a smallest width of 320dp counts as small; 360dp does not.
        return ctx.resources.configuration.smallestScreenWidthDp < SMALL_DP
    }

    /**
     * On handhelds, let the dialog fill the window so a list + its button row both fit on
     * one screen, instead of clipping the buttons below the fold. No-op on larger screens.
     */
    fun fullScreenOnSmall(dialog: Dialog) {
        if (!isSmallScreen(dialog.context)) return
        // Layout failures are swallowed; the dialog then stays at its default size.
        try {
            dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        } catch (_: Throwable) {}
    }

    /**
     * Make UP/DOWN move between a dialog's *list* and its *button row* once focus runs out
     * of in-place targets in that direction.
     *
     * A press is consumed only when no in-place move exists:
     *  - DOWN with nothing below → move into the button row;
     *  - UP with nothing above → back into the list, or left along the button row.
     */
    fun dpadUpDownReachesButtons(dialog: Dialog) {
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val down = keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            val up = keyCode == KeyEvent.KEYCODE_DPAD_UP
            if (!down && !up) return@setOnKeyListener false

            val cur = dialog.currentFocus
            // Returning false leaves UP/DOWN inside a list to the list itself.
            if (inList(cur)) {
                // Let the list handle its own movement.
                false
            } else if (cur == null) {
                // Nothing focused yet: focus the dialog's first focusable view.
                val root = dialog.window?.decorView
                // The press is consumed only if nothing held focus yet and the root accepted
                // focus.
                root?.findFocus() == null && root?.requestFocus() == true
            } else if (cur.focusSearch(if (down) View.FOCUS_DOWN else View.FOCUS_UP) != null) {
                false // the platform still has an in-place move — don't interfere
            } else if (up && backToList(dialog)) {
                true // UP from the button row → put focus back on the list
            } else {
                // No in-place target this way: DOWN → into the button row (left-to-right),
                // UP → LEFT along the row (right-to-left). null = nowhere (a lone dialog).
                val next = cur.focusSearch(if (down) View.FOCUS_RIGHT else View.FOCUS_LEFT)
                    ?: cur.focusSearch(if (down) View.FOCUS_FORWARD else View.FOCUS_BACKWARD)
                // Consumed only when a target exists and takes focus; otherwise the press falls
                // through.
                next != null && next.requestFocus()
            }
        }
    }

    private fun inList(v: View?): Boolean {
        var p: View? = v
        while (p != null) {
            if (p is AbsListView) return true
            // Walks up the parents and stops at the first parent that is not a View, such as the
            // view root.
            p = p.parent as? View
        }
        return false
    }

    /** Move focus back to the dialog's list (focus it and place the selection on its last row). */
    private fun backToList(dialog: Dialog): Boolean {
        val v = dialog.findViewById<View>(android.R.id.list) ?: return false
        // A hidden list cannot hold focus, so the caller falls back to moving along the button
        // row.
        if (!v.isShown) return false
        val lv = v as? ListView
        // requestFocusFromTouch leaves touch mode before asking for focus, so the list can take
        // focus after touch input.
        val took = if (lv != null) lv.requestFocusFromTouch() else v.requestFocus()
        // Give the list a selection if it has none, so focus has a row to hold.
        if (took && lv != null && lv.selectedItemPosition < 0) {
            // lastVisiblePosition is -1 before layout; clamping selects row 0 instead.
            lv.setSelection(lv.lastVisiblePosition.coerceAtLeast(0))
        }
        return took
    }

    /** Show a builder-built dialog with the handheld treatment applied. */
    fun showSized(b: AlertDialog.Builder): AlertDialog {
        val d = b.show()
        // Done after show(), which creates the window and its decor that both helpers act on.
        fullScreenOnSmall(d)
        dpadUpDownReachesButtons(d)
        return d
    }
}
