/*
 * Plays another user's device on the gateway over an OkHttp WebSocket. On open it sends
 * Protocol.hello with the given user and password and the pcm16 codec. It then stores every text
 * message as a JSONObject and every binary frame as bytes, in copy-on-write lists that test
 * threads can read while the socket thread appends to them. talk sends ptt on, waits for a granted
 * floor message, streams numbered audio frames 20 ms apart and sends ptt off.
 */
package com.telsavio.pocptt

import com.telsavio.pocptt.net.Protocol
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/** Another user's device on the gateway, reduced to its wire messages (the app's Protocol). */
class Peer(url: String, user: String, pass: String) {
    val messages = CopyOnWriteArrayList<JSONObject>()
    /** Binary frames received, as sent. */
    val frames = CopyOnWriteArrayList<ByteArray>()
    /**
     * Written on the socket's thread when the server starts closing, and 0 until then.
     */
    @Volatile var closeCode = 0
    /**
     * Pre-incremented per frame, so the first frame is 1; it carries on across talks.
     */
    private var seq = 0
    private val ws: WebSocket = OkHttpClient.Builder().build().newWebSocket(Request.Builder().url(url).build(),
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(Protocol.hello(user, pass, "pcm16", 1, "test", emptyList(), "peer-$user", null, 0, 0, "", false))
            }
            override fun onMessage(webSocket: WebSocket, text: String) { messages += JSONObject(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames += bytes.toByteArray() }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closeCode = code }
        })

    fun send(text: String) { ws.send(text) }
    fun join(room: String) = send(Protocol.join(room))
    /** Talks [pcm] (16 kHz) into the joined room, 20 ms a frame. */
    fun talk(pcm: ShortArray) = talk((pcm.indices step 320).map { i ->
        ByteArray(640).also { f -> for (j in 0 until minOf(320, pcm.size - i)) { f[2 * j] = pcm[i + j].toByte(); f[2 * j + 1] = (pcm[i + j].toInt() shr 8).toByte() } }
    })
    /** Talks frame payloads (pcm16 or opus) into the joined room as they are, 20 ms a frame. */
    fun talk(payloads: List<ByteArray>) {
        send(Protocol.ptt(true))
        // Frames are only sent after the gateway grants the floor, within await's default 5 s.
        await { messages.any { it.optString("t") == "floor" && it.optString("state") == "granted" } }
        // The sleep paces frames at roughly real time, one 20 ms frame at a time.
        for (p in payloads) { ws.send(ByteString.of(*Protocol.encodeAudio(++seq, p))); Thread.sleep(20) }
        send(Protocol.ptt(false))
    }

    fun has(t: String, pred: (JSONObject) -> Boolean = { true }) = messages.any { it.optString("t") == t && pred(it) }
    /**
     * Polls every 10 ms; on timeout the failure lists every message received so far.
     */
    fun await(ms: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out; got $messages" }; Thread.sleep(10) }
    }
    /**
     * Normal closure code 1000.
     */
    fun close() { ws.close(1000, "bye") }
}
