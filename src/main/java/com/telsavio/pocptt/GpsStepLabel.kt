/*
 * Adds the seconds suffix to a step value, so 30 becomes "30 วิ".
 */
package com.telsavio.pocptt

internal object GpsStepLabel : (Int) -> String {
    override fun invoke(it: Int): String = "$it วิ"
}
