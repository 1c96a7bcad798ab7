/*
 * Picks one of two fixed labels from the service's watch flag; it gives the second one when no
 * service instance exists.
 */
package com.telsavio.pocptt

internal class WatchStateLabel : () -> String {
    override fun invoke(): String = if (PttService.instance?.watchOn == true) "เปิด" else "ปิด"
}
