/*
 * Formats a hang-time step as milliseconds, e.g. 300 becomes "300 ms".
 */
package com.telsavio.pocptt

internal val HangMsLabel: (Int) -> String = { "$it ms" }
