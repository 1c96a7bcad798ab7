package com.telsavio.pocptt

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * RX activity meter + live TX mic% meter for the overlay HUD.
 * Rounded-capsule bars + a name gutter for the labelled two-row layout.
 *
 *  - Compact : two rounded bars only — no labels.
 *  - Full    : two rows — "Signal" then "Voice".
 */
class RxMeterView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(ctx, attrs, defStyle) {

    /** Two unlabelled bars instead of the labelled rows. */
    var compact: Boolean = false
        set(v) { if (v != field) { field = v; invalidate() } }

    /** Single-row mode: no labels, one Voice bar uses the full height. */
    var singleVoice: Boolean = false
        set(v) { if (v != field) { field = v; invalidate() } }

    /** TX=true → single bar tracks [voice] (mic %); Signal bar hidden. */
    var tx: Boolean = false
        set(v) { if (v != field) { field = v; invalidate() } }

    /** 0..100, -1 hides the meter while receiving. Ignored when [tx]. */
    var signal = -1
        set(v) { val c = v.coerceIn(-1, 100); if (c != field) { field = c; invalidate() } }

    /** RX: 0..100 voice-content fill, -1 = idle/no voice. TX: mic level %. */
    var voice = -1
        set(v) { val c = v.coerceIn(-1, 100); if (c != field) { field = c; invalidate() } }

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55000000 }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F1F8E9"); textAlign = Paint.Align.LEFT
    }
    private val rect = RectF()

    private fun signalColor(q: Int) = when {
        q >= 70 -> Color.parseColor("#F1F8E9")   // strong — cream/white
        q >= 40 -> Color.parseColor("#FFD54F")   // mid — amber
        else -> Color.parseColor("#EF5350")      // weak — red
    }

    private fun voiceColor(v: Int) = when {
        v > 80 -> Color.parseColor("#EF5350")    // too hot → red
        v >= 45 -> Color.parseColor("#B3E5FC")   // good → blue
        v >= 25 -> Color.parseColor("#FFD54F")   // mid → yellow (amber)
        else -> Color.parseColor("#FF7043")      // weak → orange
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()

        // TX is checked first, so it overrides singleVoice and compact. A negative voice draws
        // nothing.
        if (tx) {
            if (voice < 0) return
            drawRow(canvas, 0f, h, 0f, null, voice, voiceColor(voice))
            return
        }

        // In RX, signal = -1 hides every bar, including Voice.
        if (signal < 0) return
        if (singleVoice) {
            // An idle voice of -1 is drawn as an empty bar in the weak colour.
            drawRow(canvas, 0f, h, 0f, null, voice.coerceAtLeast(0), voiceColor(voice.coerceAtLeast(0)))
            return
        }
        if (compact) {
            // h = 50 gives a gap of 10 and two rows of 20.
            val gap = h * 0.20f
            val rowH = (h - gap) / 2f
            drawRow(canvas, 0f, rowH, 0f, null, signal, signalColor(signal))
            drawRow(canvas, rowH + gap, rowH, 0f, null, voice.coerceAtLeast(0), voiceColor(voice.coerceAtLeast(0)))
        } else {
            // Labelled rows: "Signal", then "Voice".
            val gap = h * 0.14f
            val rowH = (h - gap) / 2f
            label.textSize = rowH * 0.92f
            // The gutter fits the wider of the two labels plus padding of 16% of the height, so
            // both bars start at the same x.
            val gutter = maxOf(label.measureText("Signal"), label.measureText("Voice")) + h * 0.16f
            drawRow(canvas, 0f, rowH, gutter, "Signal", signal, signalColor(signal))
            drawRow(canvas, rowH + gap, rowH, gutter, "Voice", voice.coerceAtLeast(0), voiceColor(voice.coerceAtLeast(0)))
        }
    }

    private fun drawRow(c: Canvas, top: Float, rowH: Float, gutter: Float, text: String?, value: Int, color: Int) {
        if (text != null) {
            val fm = label.fontMetrics
            // ascent is negative, so this centres the text's glyph box on the row's midline.
            val baseline = top + rowH / 2f - (fm.ascent + fm.descent) / 2f
            c.drawText(text, 0f, baseline, label)
        }
        val barL = gutter
        val barR = width.toFloat()
        val r = rowH / 2f                        // capsule end-caps
        rect.set(barL, top, barR, top + rowH)
        c.drawRoundRect(rect, r, r, track)
        // A value of 0 leaves only the empty track.
        if (value <= 0) return
        // width 300, gutter 0, value 25 gives a fill ending at x = 75.
        val filled = barL + (barR - barL) * value / 100f
        fill.color = color
        // The fill is at least one row height wide, so small values still draw round end-caps.
        // value 1 on 300 px would be 3 px and is widened to rowH.
        rect.set(barL, top, filled.coerceAtLeast(barL + rowH), top + rowH)
        c.drawRoundRect(rect, r, r, fill)
    }
}
