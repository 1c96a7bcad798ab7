package com.telsavio.pocptt.net

import android.os.SystemClock

/** Monotonic clock in ms (uptime, jitter sums, the watchdog); not wall time. */
fun now(): Long = SystemClock.elapsedRealtime()
