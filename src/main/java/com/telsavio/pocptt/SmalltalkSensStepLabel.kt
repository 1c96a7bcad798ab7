/*
 * Labels a sensitivity step with the same formatter as the stored-value summary.
 */
package com.telsavio.pocptt

internal val SmalltalkSensStepLabel: (Int) -> String = { Prefs.smalltalkSensLabel(it) }
