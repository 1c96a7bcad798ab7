/*
 * Reports the running service's watchOn flag, or false when no service instance exists.
 */
package com.telsavio.pocptt

internal class WatchOnGetter : () -> Boolean {
    override fun invoke(): Boolean = PttService.instance?.watchOn ?: false
}
