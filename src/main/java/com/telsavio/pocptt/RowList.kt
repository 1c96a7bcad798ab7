package com.telsavio.pocptt

import android.app.Activity
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

/** Rows with label+sub on the left and a value + `›` chevron on the right. */
class RowList(private val act: Activity, private val host: LinearLayout) {
    private val refreshers = ArrayList<() -> Unit>()
    private val dm = act.resources.displayMetrics
    // Scale with the display width relative to 360dp, clamped to 1..1.35.
    private val roomy = (dm.widthPixels / dm.density / 360f).coerceIn(1f, 1.35f)
    // Text sizes in pixels: the scaled sp size, but never below a density-dependent pixel floor.
    private val labelPx = sizePx(14f, 12f); private val valuePx = sizePx(13f, 11f)
    private val subPx = sizePx(11f, 10f); private val headerPx = sizePx(12f, 11f)
    private val tiny = dm.heightPixels < 260
    private val padV = ((labelPx * .28f).toInt()); private val padH = ((labelPx * .5f).toInt())
    /**
     * Example with density 2, scaledDensity 2 and a 360dp-wide screen: 14sp gives 14*1*2 = 28px
     * against a floor of 12*2/3 = 8px, so 28px.
     */
    private fun sizePx(sp: Float, floorPx: Float): Float =
        maxOf(sp * roomy * dm.scaledDensity, floorPx * (if (dm.densityDpi < 120) 1f else dm.density / 3f))

    companion object {
        // Text colours of a focused or pressed row.
        private const val ON_AMBER = 0xFF101418.toInt()
        private const val ON_AMBER_SOFT = 0xFF3B3A21.toInt()
        // Resting text colours for rows with the accent background.
        private const val ON_FILL = 0xFFFFFFFF.toInt()
        private const val ON_FILL_SOFT = 0xE0FFFFFF.toInt()
    }
    // Primary text colour from the theme.
    internal val strong: Int = run {
        val tv = TypedValue()
        act.theme.resolveAttribute(android.R.attr.textColorPrimary, tv, true)
        // A nonzero resourceId means the attribute points at a colour resource; otherwise data
        // holds the colour itself.
        if (tv.resourceId != 0) ContextCompat.getColor(act, tv.resourceId) else tv.data
    }
    /**
     * Keeps the RGB of strong at 0xC0 alpha (about 75%), e.g. 0xFF101418 becomes 0xC0101418.
     */
    internal val soft: Int = (strong and 0x00FFFFFF) or 0xC0000000.toInt()
    private val rowBg = R.drawable.setting_row_bg

    private fun mkText(sizePx: Float, color: Int, bold: Boolean = false) = TextView(act).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx); setTextColor(color); maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        setLineSpacing(sizePx * .25f, 1f)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    fun header(text: String) {
        val v = mkText(headerPx, soft, true).apply { this.text = text; maxLines = 1
            setPadding(padH, (headerPx * .65f).toInt(), padH, (headerPx * .35f).toInt()) }
        host.addView(v, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    // subtitle and hint stand for sub (breakSpaces = false: all its lines); editor is the click when
    // onClick is not given; onRefresh runs with the other refreshers.
    fun row(label: String, value: () -> String = { "" }, sub: String = "", chevron: Boolean = true,
            accent: Boolean = false, onLong: (() -> Unit)? = null, subtitle: String = "", hint: String = "",
            breakSpaces: Boolean = true, onRefresh: (() -> Unit)? = null, editor: (() -> Unit)? = null,
            onClick: () -> Unit = editor ?: {}): View {
        val sub = sub.ifEmpty { subtitle.ifEmpty { hint } }
        val v = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(if (accent) R.drawable.setting_row_accent else rowBg); isFocusable = true; isClickable = true
            minimumHeight = (labelPx * 2f).toInt()
            setPadding(padH, padV, (padH * .7f).toInt(), padV)
        }
        // The subtitle is left out when empty or on tiny screens.
        val lab = mkText(labelPx, strong).apply { text = label }
        val subv = if (sub.isEmpty() || tiny) null else mkText(subPx, soft).apply { text = sub; if (!breakSpaces) maxLines = Int.MAX_VALUE }
        // Zero width with weight 1 lets the label take the leftover space, while the value and
        // chevron keep their natural width.
        if (subv == null) v.addView(lab, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        else v.addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            addView(lab, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(subv, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val valv = mkText(valuePx, soft).apply { maxLines = 1 }
        v.addView(valv, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = (padH * .6f).toInt() })
        val chev = if (chevron) mkText(labelPx, soft).apply { text = "›"; maxLines = 1 } else null
        chev?.let { v.addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = (padH*.4f).toInt() }) }
        // Recolours the row's texts for its focused/pressed state; also run on every value refresh.
        val paint = {
            val on = v.isFocused || v.isPressed
            val rest = if (accent) ON_FILL else strong; val restSoft = if (accent) ON_FILL_SOFT else soft
            lab.setTextColor(if (on) ON_AMBER else rest); subv?.setTextColor(if (on) ON_AMBER_SOFT else restSoft)
            valv.setTextColor(if (on) ON_AMBER else restSoft); chev?.setTextColor(if (on) ON_AMBER_SOFT else restSoft)
        }
        v.setOnFocusChangeListener { _, _ -> paint() }
        v.setOnClickListener { onClick() }
        // Returning true consumes the long press, so no click follows it.
        if (onLong != null) v.setOnLongClickListener { onLong(); true }
        // An empty value is hidden rather than shown blank.
        refreshers += { val s = value(); valv.text = s; valv.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE; paint() }
        onRefresh?.let { refreshers += it }
        host.addView(v, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return v
    }

    fun toggle(label: String, sub: String = "", get: () -> Boolean, set: (Boolean) -> Unit) {
        // The click flips the stored state through get/set, then refresh() re-syncs the switch and
        // every other row.
        val v = row(label, sub = sub, chevron = false, onClick = { set(!get()); refresh() }) as LinearLayout
        // The switch is neither focusable nor clickable, so focus and clicks go to the row and the
        // switch only shows state.
        val sw = SwitchCompat(act).apply { isFocusable = false; isClickable = false; scaleX = .8f; scaleY = .8f }
        // Set now so the switch is correct before the first refresh().
        v.addView(sw); refreshers += { sw.isChecked = get() }; sw.isChecked = get()
    }

    fun refresh() { for (r in refreshers) r() }
}
