package com.telsavio.pocptt

import android.app.Activity
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.math.abs

/** The settings screens' dialogs: one function per kind of value, each shown through [Dialogs]. */
object SettingsUi {

    /** A single-choice list; [onPick] gets the picked index. */
    fun choice(act: Activity, title: String, items: Array<String>, checked: Int, onPick: (Int) -> Unit) {
        Dialogs.showSized(AlertDialog.Builder(act).setTitle(title)
            .setSingleChoiceItems(items, checked) { d, i -> d.dismiss(); onPick(i) }
            .setNegativeButton(android.R.string.cancel, null))
    }

    /** A single-choice list that previews the item moved to or tapped; only OK commits it. */
    fun choiceLive(act: Activity, title: String, items: Array<String>, checked: Int,
                   onPreview: (Int) -> Unit, onPick: (Int) -> Unit) {
        var cur = checked; var heard = checked
        val d = Dialogs.showSized(AlertDialog.Builder(act).setTitle(title)
            .setSingleChoiceItems(items, checked) { _, i -> cur = i; heard = i; onPreview(i) }
            .setPositiveButton(android.R.string.ok) { _, _ -> onPick(cur) }
            .setNegativeButton(android.R.string.cancel, null))
        // D-pad focus moving onto another item previews it too; the list opens on the checked one.
        d.listView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) {
                if (i != heard) { heard = i; onPreview(i) }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    /**
     * A slider from [min] to [max]. [onChange] runs live while it moves (the callers save at once),
     * so Cancel, Back included, gives it the starting value again.
     */
    fun slider(act: Activity, title: String, value: Int, min: Int, max: Int,
               label: (Int) -> String, onChange: (Int) -> Unit) {
        val text = TextView(act).apply { text = label(value); gravity = Gravity.CENTER }
        val bar = SeekBar(act).apply { this.max = max - min; progress = value - min }
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                text.text = label(p + min); onChange(p + min)
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad(act), pad(act), pad(act), 0); addView(text); addView(bar)
        }
        Dialogs.showSized(AlertDialog.Builder(act).setTitle(title).setView(box)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel) { d, _ -> d.cancel() }
            .setOnCancelListener { onChange(value) })
    }

    /** A list of [steps] shown through [label], the one nearest [current] checked; [onPick] gets the step's value. */
    fun steps(act: Activity, title: String, steps: IntArray, current: Int,
              label: (Int) -> String, onPick: (Int) -> Unit) {
        val near = steps.indices.minByOrNull { abs(steps[it] - current) } ?: -1
        choice(act, title, steps.map(label).toTypedArray(), near) { onPick(steps[it]) }
    }

    /** A text field with placeholder [hint] and a [note] line above it; Save gives [onSave] the text as typed. */
    fun text(act: Activity, title: String, initial: String, hint: String = "",
             inputType: Int = InputType.TYPE_CLASS_TEXT, note: String = "", onSave: (String) -> Unit) {
        val edit = EditText(act).apply {
            setText(initial); this.hint = hint; this.inputType = inputType; setSelection(text.length)
        }
        val b = AlertDialog.Builder(act).setTitle(title)
            .setView(FrameLayout(act).apply { setPadding(pad(act), 0, pad(act), 0); addView(edit) })
            .setPositiveButton(R.string.save) { _, _ -> onSave(edit.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
        if (note.isNotEmpty()) b.setMessage(note)
        Dialogs.showSized(b)
    }

    // Side padding of a dialog's own views: 20dp.
    private fun pad(act: Activity) = (20 * act.resources.displayMetrics.density).toInt()
}
