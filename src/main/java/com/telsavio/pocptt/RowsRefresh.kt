package com.telsavio.pocptt

/**
 * Re-renders the given rows.
 */
internal class RowsRefresh(private val rows: RowList) : () -> Unit {
    /**
     * Lets a row refresh be passed where a no-argument callback is expected.
     */
    override fun invoke() { rows.refresh() }
}
