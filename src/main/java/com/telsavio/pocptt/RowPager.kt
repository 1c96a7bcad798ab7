package com.telsavio.pocptt

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Drill-down / multi-page engine for long [RowList] settings lists.
 *
 * - the root lists SECTIONS and ACTIONS (one row each); activating a section
 *   PUSHES that section's page (a fresh [RowList] rebuilt into the host),
 *   activating an action row runs it.
 * - [back] POPS; at the root it returns false and leaves BACK to the caller.
 * - focus is remembered per level, so leaving a page and returning lands you
 *   where you were.
 *
 * Generic (the host registers [section] builders), so the same engine can host
 * any long settings list.
 */
class RowPager(
    private val act: Activity,
    private val host: LinearLayout,
    private val titleView: TextView,
    private val rootTitle: String
) {
    /**
     * section() and action() each fill exactly one of build and action; the other is null.
     */
    private class Sec(
        val name: String,
        val value: () -> String,
        /** non-null → section row: push this page; null → action row: run [action]. */
        val build: ((RowList) -> Unit)?,
        val action: (() -> Unit)?
    )

    /**
     * focus = -1 means there is no remembered row to restore.
     */
    private class Page(val title: String, val build: (RowList) -> Unit, var focus: Int = -1)

    private val secs = ArrayList<Sec>()
    private val stack = ArrayList<Page>()

    /** Register a drill-down section (shown on root, page built on activation). */
    fun section(name: String, value: () -> String = { "" }, build: (RowList) -> Unit) {
        secs.add(Sec(name, value, build, null))
    }

    /** Register an in-place action row on the root. */
    fun action(name: String, value: () -> String = { "" }, onClick: () -> Unit) {
        secs.add(Sec(name, value, null, onClick))
    }

    /** Reset to the root page listing every registered section and action. */
    fun showRoot() {
        stack.clear()
        // The builder reads secs each time it renders, so rows registered after showRoot appear on
        // the next render of the root.
        stack.add(Page(rootTitle, { rl ->
            for (s in secs) {
                rl.row(s.name, s.value, onClick = {
                    if (s.build != null) push(s.name, s.build) else s.action?.invoke()
                })
            }
        }))
        render()
    }

    /** Drill into a child page (remembering where the parent focus was). */
    fun push(name: String, build: (RowList) -> Unit) {
        // Saves the parent's focused row index. With no focused child this stores -1, which render
        // treats as nothing to restore.
        stack.lastOrNull()?.let { it.focus = host.indexOfChild(host.focusedChild) }
        stack.add(Page(name, build))
        render()
    }

    /** Rebuild the CURRENT page in place without losing focus. */
    fun rebuild() {
        stack.lastOrNull()?.let { it.focus = host.indexOfChild(host.focusedChild) }
        render(keepScroll = true)
    }

    /** True at root → caller may let BACK finish the activity. */
    fun atRoot(): Boolean = stack.size <= 1

    /**
     * Pop one level. Returns false at root so the caller can handle BACK itself.
     * Focus restoration happens in [render].
     */
    fun back(): Boolean {
        // An empty stack, before showRoot has run, also returns false.
        if (stack.size <= 1) return false
        stack.removeAt(stack.size - 1)
        render()
        return true
    }

    private fun render(keepScroll: Boolean = false) {
        val page = stack.lastOrNull() ?: return
        titleView.text = page.title
        // Old rows go first so page.build fills an empty host, and child indexes match the saved
        // focus index.
        host.removeAllViews()
        // Every page starts at its top; a rebuild stays where it was.
        if (!keepScroll) (host.parent as? ScrollView)?.scrollTo(0, 0)
        val rl = RowList(act, host)
        page.build(rl)
        rl.refresh()
        val want = page.focus
        // Skips -1 and any saved index past the rebuilt page's row count, for example when a page
        // now has fewer rows.
        if (want in 0 until host.childCount) {
            host.getChildAt(want).let { v ->
                v.post {
                    v.requestFocus()
                    // Scroll the restored row into view, about a third from the top.
                    (host.parent as? ScrollView)?.let { sv ->
                        sv.smoothScrollTo(0, maxOf(0, v.top - sv.height / 3))
                    }
                }
            }
        }
    }
}
