/*
 * Pushes a settings page onto the activity's pager and fills it with three rows: device number,
 * APRS SSID and APRS symbol. Each row pairs a label function built from the activity with a click
 * action. Each click action also receives that page's row list r.
 */
package com.telsavio.pocptt

class NetworkPageAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.pager.push("หมายเลขเครื่อง / SSID") { r ->
            r.row("หมายเลขเครื่อง", NetworkNumberLabel(activity),
                "แยกวิทยุหลายเครื่องของคนเดียวกัน",
                onClick = NetworkNumberEditAction(activity, r)
            )
            r.row(
                "APRS SSID", AprsSsidLabel(activity),
                "ตัวที่ใช้ขึ้นแผนที่ APRS",
                onClick = AprsSsidEditAction(activity, r)
            )
            r.row(
                "สัญลักษณ์ APRS (icon)", AprsSymbolLabel(activity), "รูปที่ใช้ขึ้นแผนที่ APRS",
                onClick = AprsSymbolChoice(activity, r)
            )
        }
    }
}
