/*
 * Subscribes to a video stream over a WebSocket. Once connect is called, the listener sends a JSON
 * hello with role "sub" and the ticket when the socket opens, ignores text messages and passes
 * each binary message to handle, which checks the header, decodes the JPEG and hands the Bitmap
 * and its rotation in degrees to onFrame. The frames and bad counters tally decoded and rejected
 * messages. Server closing or failure goes through die, which reports once to onClosed, while
 * close only marks the subscriber dead.
 */
package com.telsavio.pocptt.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Camera-video downlink (subscriber). Receives JPEG frames; anything that doesn't parse
 * or decode is counted as bad and dropped, and no back-buffer is kept.
 */
class VideoSubscriber(
    private val url: String,
    private val ticket: String,
    private val onFrame: (Bitmap, Int) -> Unit,
    private val onClosed: (code: Int, reason: String) -> Unit,
) {
    /**
     * A read timeout of 0 disables it, so long gaps between frames don't end the link, and pings
     * every 20 seconds keep it alive.
     */
    private val http = Tls12.enable(
        OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
    ).build()
    @Volatile private var dead = false
    @Volatile var frames = 0; private set
    @Volatile var bad = 0; private set
    private var ws: WebSocket? = null

    fun connect() {
        ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val hello = JSONObject().apply {
                    put("t", "vhello"); put("role", "sub"); put("ticket", ticket)
                }
                webSocket.send(hello.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) = Unit
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = handle(bytes)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "video downlink closing $code $reason"); die(code, reason)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, r: Response?) {
                Log.w(TAG, "video downlink failed: $t"); die(1006, t.message ?: "failed")
            }
        })
    }

    // Frame: [0] 0x02 magic  [1] rotation/90  [2..3] seq  [4] unit length, then unit, then JPEG.
    private fun handle(b: ByteString) {
        val a = b.toByteArray()
        if (a.size < 6 || a[0] != 0x02.toByte()) { bad++; return }
        // The low two bits are scaled to degrees, so a byte of 3 gives 270.
        val rot = (a[1].toInt() and 0x03) * 90
        val uLen = a[4].toInt() and 0xFF
        // The JPEG starts after the five header bytes and the unit; with a unit length of 3 it
        // starts at offset 8, so the message needs at least 9 bytes to pass the next check.
        val jpegOff = 5 + uLen
        if (a.size <= jpegOff) { bad++; return }
        // A null from the decoder and any thrown exception both become null here and count as bad.
        val bmp = runCatching {
            BitmapFactory.decodeByteArray(a, jpegOff, a.size - jpegOff)
        }.getOrNull()
        if (bmp == null) { bad++; return }
        frames++
        runCatching { onFrame(bmp, rot) }
    }

    private fun die(code: Int, reason: String) {
        // Because close also sets dead, onClosed fires at most once and never after close.
        if (dead) return
        dead = true
        runCatching { ws?.cancel() }
        onClosed(code, reason)
    }

    fun close() {
        if (dead) return
        dead = true
        runCatching { ws?.close(1000, "bye") }
        runCatching { ws?.cancel() }
    }

    private companion object { const val TAG = "VideoSub" }
}
