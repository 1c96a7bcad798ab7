/*
 * Formats a mic gain step as a percentage, e.g. 150 becomes "150%".
 */
package com.telsavio.pocptt

internal val SmalltalkMicGainLabel: (Int) -> String = { "$it%" }
