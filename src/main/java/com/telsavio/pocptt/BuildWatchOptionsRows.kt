/*
 * Row builder that hands the given RowList to the activity's buildWatchOptions to fill.
 */
package com.telsavio.pocptt

internal class BuildWatchOptionsRows(private val activity: SettingsActivity) : (RowList) -> Unit {
    override fun invoke(r: RowList) {
        activity.buildWatchOptions(r)
    }
}
