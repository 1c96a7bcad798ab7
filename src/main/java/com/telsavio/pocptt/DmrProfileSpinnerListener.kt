/*
 * Reacts to a server choice in the profile dialog by filling the host and port fields from that
 * net's defaults, only where they are blank. It then asks SettingsActivity to rebuild the hint
 * from the spinner, module and TG fields.
 */
package com.telsavio.pocptt

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import kotlin.enums.EnumEntries

/** Profile dialog server spinner → prefill host/port and refresh the hint. */
class DmrProfileSpinnerListener(
    private val nets: EnumEntries<LocalDmr.Net>,
    private val host: EditText,
    private val port: EditText,
    private val spinner: Spinner,
    private val module: EditText,
    private val pickModule: TextView,
    private val tg: EditText,
    private val hint: TextView,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>, v: View?, pos: Int, id: Long) {
        // pos indexes nets directly, so the spinner must list entries in the same order as nets.
        val sel = nets[pos]
        if (host.text.isBlank() && !sel.defHost.isBlank()) host.setText(sel.defHost)
        if (port.text.isBlank()) port.setText(sel.defPort.toString())
        SettingsActivity.editDmrProfileRefreshHint(nets, spinner, module, pickModule, tg, hint)
    }
    override fun onNothingSelected(p: AdapterView<*>) {}
}
