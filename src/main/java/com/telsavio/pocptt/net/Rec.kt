package com.telsavio.pocptt.net

/** One recording from the gateway's history: [ts] epoch seconds, [dur] seconds, [url] the audio. */
data class Rec(val id: Int, val actor: String?, val ts: Long, val dur: Double, val url: String)
