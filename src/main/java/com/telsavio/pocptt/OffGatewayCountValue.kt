/*
 * Counts the off-central gateways parsed from the stored JSON and shows a dash instead of zero.
 */
package com.telsavio.pocptt

import com.telsavio.pocptt.net.OffGateway

internal class OffGatewayCountValue(private val activity: AdvancedSettingsActivity) : () -> String {
    override fun invoke(): String {
        val n = OffGateway.listFromJson(activity.prefs.offGatewaysJson).size
        return if (n == 0) "—" else n.toString()
    }
}
