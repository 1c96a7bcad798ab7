package com.telsavio.pocptt

import com.telsavio.pocptt.net.OffGateway

import kotlin.jvm.internal.Lambda

internal class OffGatewayCountValue(private val activity: AdvancedSettingsActivity) : Lambda<String>(0), Function0<String> {
    public override fun invoke(): String {
        val n = OffGateway.listFromJson(activity.prefs.offGatewaysJson).size
        // Zero gateways shows a dash instead of 0, while three entries show 3.
        return if (n == 0) "—" else n.toString()
    }
}
