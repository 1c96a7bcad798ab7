/*
 * Callable that recomputes the DMR profile hint by passing its six captured views and the network
 * entries to the static editDmrProfileRefreshHint. Each call reads the widgets' current state.
 */
package com.telsavio.pocptt

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import kotlin.enums.EnumEntries

internal class DmrHintRefresh(
    private val nets: EnumEntries<LocalDmr.Net>,
    private val spinner: Spinner,
    private val fModule: EditText,
    private val pickModule: TextView,
    private val fTg: EditText,
    private val hint: TextView,
) : () -> Unit {
    override fun invoke() {
        SettingsActivity.editDmrProfileRefreshHint(nets, spinner, fModule, pickModule, fTg, hint)
    }
}
