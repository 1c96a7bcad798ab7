package com.telsavio.pocptt.net

import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Camera-video uplink (publisher). Frames are dropped rather than buffered when the
 * outbound queue is over its limit, and a frame is never split (a frame is one binary
 * message). Frames are JPEG behind a 4-byte header:
 *
 *   [0] 0x02 magic  [1] rotation/90 (0..3)  [2..3] seq u16  [4..] jpeg
 */
class VideoClient(
    private val url: String,
    private val ticket: String,
    private val onClosed: (code: Int, reason: String) -> Unit,
) {
    /**
     * No read timeout, since the uplink may sit idle; the 20-second ping is what detects a dead
     * peer.
     */
    private val http = Tls12.enable(
        OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
    ).build()
    @Volatile private var dead = false
    /**
     * Set only on the server's "vready" reply, and sendFrame refuses frames until then.
     */
    @Volatile private var ready = false
    private val seq = AtomicInteger(0)
    private var ws: WebSocket? = null

    fun connect() {
        ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val hello = JSONObject().apply {
                    put("t", "vhello"); put("role", "pub"); put("ticket", ticket)
                }
                webSocket.send(hello.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (JSONObject(text).optString("t") == "vready") {
                    ready = true
                    Log.i(TAG, "video uplink ready")
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "video uplink closing $code $reason"); die(code, reason)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, r: Response?) {
                Log.w(TAG, "video uplink failed: $t"); die(1006, t.message ?: "failed")
            }
        })
    }

    /**
     * Runs once, so onClosed fires a single time even if closing and failure both arrive.
     */
    private fun die(code: Int, reason: String) {
        if (dead) return
        dead = true
        ready = false
        runCatching { ws?.cancel() }
        onClosed(code, reason)
    }

    /**
     * Queue one JPEG frame. Returns false when the link isn't ready or when the outbound
     * queue is over the drop threshold.
     * @param rotation rotation in degrees, sent as rotation/90.
     */
    fun sendFrame(jpeg: ByteArray, rotation: Int = 0): Boolean {
        val w = ws ?: return false
        if (!ready || dead) return false
        // Above 128 KiB of unsent bytes the frame is dropped, which keeps latency bounded.
        if (w.queueSize() > MAX_QUEUE_BYTES) return false // drop, never buffer
        // Wraps at 16 bits, so 0 comes after 65535.
        val s = seq.incrementAndGet() and 0xFFFF
        val hdr = ByteArray(4)
        hdr[0] = MAGIC
        // Masked to 0..3, so 270 gives 3, 450 gives 1 and -90 gives 3.
        hdr[1] = ((rotation / 90) and 0x03).toByte()
        // Big-endian, so seq 0x1234 is sent as 0x12 then 0x34.
        hdr[2] = (s shr 8).toByte()
        hdr[3] = (s and 0xFF).toByte()
        return w.send(ByteString.of(*(hdr + jpeg)))
    }

    /**
     * Sets dead first, so a later closing callback finds die() already done and onClosed is not
     * called.
     */
    fun close() {
        dead = true
        ready = false
        runCatching { ws?.close(1000, "done") }
        runCatching { ws?.cancel() }
    }

    companion object {
        private const val TAG = "VideoClient"
        private const val MAGIC: Byte = 0x02
        // Outbound queue size above which frames are dropped.
        private const val MAX_QUEUE_BYTES = 128 * 1024L
    }
}
