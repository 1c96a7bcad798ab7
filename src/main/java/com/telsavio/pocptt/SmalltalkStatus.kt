package com.telsavio.pocptt

// Reads the connection state from the live service; shows a dash when
// the service isn't running.
internal val SmalltalkStatus: () -> String = {
    PttService.instance?.smalltalkStatus() ?: "—"
}
