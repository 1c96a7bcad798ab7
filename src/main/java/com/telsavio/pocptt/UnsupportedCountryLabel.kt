/*
 * A single shared object that returns the same fixed label string on each call.
 */
package com.telsavio.pocptt

internal object UnsupportedCountryLabel : () -> String {
    override fun invoke(): String = "\u0e44\u0e21\u0e48\u0e40\u0e1b\u0e34\u0e14\u0e43\u0e19\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28\u0e19\u0e35\u0e49"
}
