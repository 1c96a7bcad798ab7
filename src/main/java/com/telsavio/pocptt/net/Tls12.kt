package com.telsavio.pocptt.net

import okhttp3.OkHttpClient

/**
 * TLS 1.2 for every HTTP and WebSocket client. Android turns it on by itself from API 22, and the
 * app's minSdk is 23, so the builder is handed back as it is.
 */
object Tls12 {
    fun enable(b: OkHttpClient.Builder): OkHttpClient.Builder = b
}
