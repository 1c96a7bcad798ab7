/*
 * Parses the edited text back into gateways, stores them as JSON, then refreshes the rows and
 * reconnects.
 */
package com.telsavio.pocptt

import com.telsavio.pocptt.net.OffGateway

internal class OffGatewaysSaver(
    private val activity: AdvancedSettingsActivity,
    private val rows: RowList,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.offGatewaysJson = OffGateway.listToJson(activity.textToOffGateways(it))
        rows.refresh()
        activity.reconnect()
    }
}
