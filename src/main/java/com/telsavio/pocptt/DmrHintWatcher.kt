/*
 * Text watcher that refreshes the DMR profile hint after each edit, calling the same static
 * refresher with the same six inputs as DmrHintRefresh.
 */
package com.telsavio.pocptt

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import kotlin.enums.EnumEntries

class DmrHintWatcher(
    private val nets: EnumEntries<LocalDmr.Net>,
    private val spinner: Spinner,
    private val fModule: EditText,
    private val pickModule: TextView,
    private val fTg: EditText,
    private val hint: TextView,
) : TextWatcher {
    /**
     * Runs after the change is applied, so the refresher sees the field's final text; the Editable
     * argument itself is ignored.
     */
    override fun afterTextChanged(s: Editable?) =
        SettingsActivity.editDmrProfileRefreshHint(nets, spinner, fModule, pickModule, fTg, hint)

    /**
     * Left empty because only afterTextChanged needs to act.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
