package com.telsavio.pocptt.net

import android.os.Debug
import android.os.SystemClock
import android.util.Log
import com.telsavio.pocptt.audio.NativeOpus
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * WebSocket client: auth, heartbeat, audio/event I/O.
 */
class GatewayClient(
    private val url: String,
    private val user: String,
    private val pass: String,
    private val listener: Events,
    /** Join ticket; when set, the hello uses it instead of the password. */
    private val ftoken: String? = null,
    /** Camera ids announced in the hello. */
    private val cams: List<String> = emptyList(),
    /** Client device id. */
    private val devId: String = "",
    /** Device info sent in the hello. */
    private val dev: Protocol.DevInfo? = null,
    /** Gateway/APRS ids and APRS symbol sent in the hello. */
    private val ssid: Int = 0,
    private val aprsSsid: Int = 0,
    private val aprsSymbol: String = "",
    /** Sent in the hello: whether this device shows images. */
    private val showsImages: Boolean = false,
    /** Network context snapshot (JSON string) attached to rxstat and netdiag. Null = feature off. */
    private val netSnapshot: (() -> String)? = null,
    /** Diag message left over from an earlier connection; sent right after the hello. */
    private val pendingDiag: String? = null,
    /** Receives the netdiag JSON when the link dies. */
    private val onDiag: ((String) -> Unit)? = null,
    /** Audio underrun/drop counters → reported in the rxstat diag. */
    private val rxUnderruns: (() -> Int)? = null,
    private val rxDrops: (() -> Int)? = null,
    /** RX level (−1 = no reading). */
    private val rxLevel: (() -> Int)? = null,
    /** Whether live RX stats are wanted — gates [Events.onRxLive]. */
    private val meterOn: (() -> Boolean)? = null,
    /** Audio codec announced in the hello. */
    private val linkCodec: String = "pcm16",
) {
    /**
     * Callbacks arrive on the socket listener thread. onStatus and onDuplicateLogin can also
     * arrive on the heartbeat thread when the watchdog or a failed ping ends the link.
     */
    interface Events {
        fun onWelcome(rooms: List<String>, hamRooms: List<String>, hamVerified: Boolean, callsign: String?)
        fun onAudio(opus: ByteArray)
        fun onFloor(state: String, by: String?, reason: String? = null, until: Long = 0)
        fun onTalking(user: String, active: Boolean, id: String = user, name: String = "",
                      lat: Double? = null, lon: Double? = null)
        fun onGpsAck(qid: Int)
        fun onGpsBoost(sec: Int, interval: Int, coarse: Boolean)
        fun onRing()
        fun onActivity(room: String, by: String = "", name: String = "") // activity in a room
        fun onLinkHealth(room: String, state: String, msg: String) // gateway ↔ external network link health
        /** System config pushed by the gateway. */
        fun onConfig(gpsMode: String?, gpsInterval: Int, micGain: Int, watchGain: Int, tot: Int,
                     codec: String? = null, posPublic: Boolean? = null,
                     simAlert: String? = null, simAlertMsg: String? = null, rfGroup: String? = null)
        /** Last-heard list for a room: each user paired with its last-speak time in ms. */
        fun onLastHeard(room: String, items: List<Pair<String, Long>>) {}
        /**
         * backend is a preformatted label such as "Zello 3", or null when no external entry has a
         * usable value.
         */
        fun onRoster(count: Int, users: List<String>, backend: String?, patched: Boolean = false,
                     patchWith: List<String> = emptyList(),
                     located: List<String> = emptyList(),
                     roles: Map<String, String> = emptyMap(),        // id → role
                     retuners: List<String> = emptyList(),           // ids with retune rights
                     positions: Map<String, DoubleArray> = emptyMap(), // id → [lat, lon, optional third value]
                     muted: List<String> = emptyList(),              // ids currently muted
                     ) // room heads-count + peers + external-backend snapshot
        fun onSos(state: String, by: String?)
        /** RX state of a watched room. */
        fun onWatchRx(active: Boolean, room: String = "", by: String = "", name: String = "")
        /** Audio from a watched room. */
        fun onWatchAudio(opus: ByteArray)
        /** Live RX stats, at most ~1/s while a talker is heard; (−1, −1) when the segment ends. */
        fun onRxLive(quality: Int, voice: Int) {}
        fun onReported(id: Int, key: String, central: String, msg: String)
        fun onPrivateCall(action: String, from: String, name: String, state: String,
                          peer: String, text: String,
                          role: String = "", path: String = "",
                          ticket: String = "", camOn: Boolean = false,
                          cancelled: Boolean = false) {} // private call events
        fun onCam(action: String, cam: String?, mode: String?, path: String?,
                  ticket: String?)  // camera commands
        fun onHistory(items: List<Rec>, reason: String?, announceId: Int = 0, staff: Boolean = false)  // recordings list + announce id + staff flag
        fun onAnnounceAck(ok: Boolean, reason: String) {} // announce set/clear result
        fun onStatus(connected: Boolean, authFailure: Boolean)
        fun onError(msg: String)
        fun onDuplicateLogin(msg: String)
        fun onModNotice(text: String) // moderation and system notices
        fun onMuteState(muted: Boolean) {}
        fun onRetuned(room: String, label: String, by: String, msg: String) {} // room retuned
        fun onRetuneList(room: String, current: String, ids: List<String>, labels: List<String>, free: Boolean = false) {} // current target + available targets
        /** Retune right granted or revoked. */
        fun onRetuneGrant(room: String, allowed: Boolean) {}
        fun onRenamed(old: String, room: String, id: Int = 0) {}
        fun onDmrQuality(room: String, user: String, ber: Double, loss: Double, sec: Double, overs: Int, path: String) {}
        /** Room photo; data is null for a notice-only message. */
        fun onRoomPhoto(user: String, room: String, data: String?, rot: Int) {}
        /** Map link reply: url or error. */
        fun onMapLink(url: String, error: String) {}
        /** Joined a channel, with its room settings. */
        fun onJoined(channel: String, gpsOverride: String?, record: Boolean,
                     cam: Boolean, role: String?,
                     retune: Boolean = false, retunable: Boolean = false,
                     personal: Boolean = false,
                     listenOnly: Boolean = false,
                     photoRoom: Boolean = false,
                     photoLeft: Int = 0,
                     photoLendable: Boolean = false,
                     rfLink: Boolean = false,
                     announceId: Int = 0,
                     announceUrl: String = "",
                     announceAt: Long = 0)
        /** A newer build is available. */
        fun onUpdate(versionCode: Int, versionName: String?, url: String, force: Boolean)
    }

    private val http = sharedHttp
    /** One OkHttpClient shared by all instances — see companion. */
    companion object {
        /** Fallback audio codec; always supported. */
        const val DEFAULT_CODEC = "pcm16"
        /** Silence watchdog: drop the link if no inbound traffic at all for this long. */
        private const val STALE_MS = 20_000L

        /**
         * Read timeout 0 turns off OkHttp's per-read limit, since a socket can sit idle between
         * talkers. Liveness comes from the 40 s WS ping and the 20 s inbound-silence watchdog in
         * startBeat.
         */
        private val sharedHttp: OkHttpClient = Tls12.enable(
            OkHttpClient.Builder()
            .pingInterval(40, TimeUnit.SECONDS)   // OkHttp WS ping
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
        ).build()

        /** Codecs this build can carry: pcm16 always, opus only when the native library loaded. */
        val SUPPORTED_CODECS: Set<String>
            get() = if (NativeOpus.available) setOf("pcm16", "opus")
                    else setOf("pcm16")

        /** The given codec if this build supports it, else [DEFAULT_CODEC]. */
        fun usable(codec: String?): String =
            if (codec != null && codec in SUPPORTED_CODECS) codec else DEFAULT_CODEC
    }
    private var ws: WebSocket? = null
    private var beat: ScheduledExecutorService? = null
    /**
     * Set only by inbound frames, text or binary, and reset when the heartbeat starts. 0 means
     * nothing received yet, which rxAgeMs reports as -1.
     */
    @Volatile private var lastRx = 0L
    /**
     * Latches on the first die() so teardown, diag and status run once per connection.
     */
    @Volatile private var dead = false
    @Volatile private var muted = false   // late socket events are ignored once set
    @Volatile private var duplicate = false   // server replaced us under the same account (4409)
    @Volatile private var dupMsg = ""
    @Volatile private var alive = false   // true between welcome and death
    @Volatile private var connectedAtMs = 0L  // for the connection-loss diag (uptime)
    /**
     * Set before the diag is built, so a second death on another thread reports nothing.
     */
    @Volatile private var diagSent = false    // diag sent at most once

    /** One-shot diag at link death: reason, uptime, process health and network snapshot,
     *  handed to [onDiag]. */
    private fun stashDiag(reason: String) {
        // Only the first death reports, whichever path (close, failure, watchdog, ping error)
        // reaches here first.
        if (diagSent) return            // only the first death reports
        diagSent = true
        // -1 when the socket never opened. Otherwise whole seconds since onOpen, e.g. 95 400 ms
        // gives 95.
        val up = if (connectedAtMs > 0) (now() - connectedAtMs) / 1000 else -1L
        // The reason is capped at 120 characters so a long exception message cannot bloat the
        // diag.
        val o = JSONObject()
            .put("t", "netdiag")
            .put("reason", reason.take(120))
            .put("up_s", up)
        // process health: heap, native heap, thread count, open fds
        try {
            val rt = Runtime.getRuntime()
            // shr 20 turns bytes into whole MiB, rounded down.
            o.put("heap_mb", (rt.totalMemory() - rt.freeMemory()) shr 20)
            o.put("native_mb", Debug.getNativeHeapAllocatedSize() shr 20)
            val st = File("/proc/self/status")
            // The kernel's process-wide thread count. Falls back to Thread.activeCount(), which
            // only counts threads in the current group, when the line is missing or not a number.
            val th = st.useLines { it.firstOrNull { l -> l.startsWith("Threads:") }
                ?.substringAfter(':')?.trim()?.toIntOrNull() }
            o.put("threads", th ?: Thread.activeCount())
            // -1 when the fd directory cannot be listed.
            o.put("fd", File("/proc/self/fd").list()?.size ?: -1)
        } catch (_: Throwable) { /* best-effort — diag must never throw */ }
        // The snapshot must be JSON object text. Anything else is dropped and the diag goes out
        // without "net".
        netSnapshot?.invoke()?.let { s ->
            runCatching { o.put("net", JSONObject(s)) }
        }
        // Handed to the caller rather than sent on the dying socket.
        onDiag?.invoke(o.toString())
    }


    // Live PTT RX stats — fed per audio frame, flushed as one rxstat at talker-stop and also pushed
    // live ~1/s via onRxLive. Loss = gaps in the 16-bit frame seq; jitter = mean |frame gap − nominal
    // 20ms|. A seq of 0 turns loss counting off for the segment.
    private var rxActive = false; private var rxStartMs = 0L; private var rxTalker = ""
    /**
     * rxExpSeq -1 means no nonzero seq seen yet in this segment, so the first frame never counts
     * as loss.
     */
    private var rxFrames = 0; private var rxExpSeq = -1; private var rxLost = 0
    private var rxZeroSeq = false; private var rxLastMs = 0L; private var rxJitter = 0.0
    private var rxUnderBase = 0; private var rxDropBase = 0
    // live-emit cursor: throttle ~1s, quality over the WINDOW since the last emit (so a break is
    // visible the moment it happens rather than averaged into the whole segment)
    private var rxLiveAtMs = 0L; private var rxLiveFrames = 0; private var rxLiveLost = 0
    private var rxLiveUnder = 0; private var rxLiveDrop = 0; private var rxLiveQ = -1; private var rxLiveV = -1
    /**
     * Minimum spacing between live emits, in ms.
     */
    private val RX_LIVE_EVERY = 1000L

    private fun rxSegStart(talker: String) {
        rxActive = true; rxExpSeq = -1; rxFrames = 0; rxLost = 0
        rxZeroSeq = false; rxLastMs = 0L; rxJitter = 0.0; rxStartMs = now(); rxTalker = talker
        // -1 marks "no underrun counter", so later deltas report unknown instead of a false
        // number. Drops default to 0 instead.
        rxUnderBase = rxUnderruns?.invoke() ?: -1
        rxDropBase = rxDrops?.invoke() ?: 0
        rxLiveAtMs = rxStartMs; rxLiveFrames = 0; rxLiveLost = 0
        rxLiveUnder = if (rxUnderBase < 0) -1 else rxUnderBase; rxLiveDrop = rxDropBase
        rxLiveQ = -1; rxLiveV = -1
        rxLevel?.invoke()   // discard any stale reading from a prior segment
    }

    /**
     * Frames outside a talker segment (before "start" or after "stop") are not counted.
     */
    private fun rxOnFrame(seq: Int) {
        if (!rxActive) return
        val t = now()
        // Each interval adds its distance from 20 ms. Gaps of 25 ms and 15 ms both add 5.
        if (rxLastMs > 0) rxJitter += abs(t - rxLastMs - 20).toDouble()
        rxLastMs = t; rxFrames++
        if (seq == 0) rxZeroSeq = true
        else if (rxExpSeq >= 0 && !rxZeroSeq) {
            // Sequence numbers wrap at 16 bits. Expecting 65534 and receiving 1 gives gap 3
            // (65534, 65535, 0 missed).
            val gap = (seq - rxExpSeq) and 0xFFFF
            // Gap 0 is the expected frame. An older or reordered frame wraps to a huge gap (expect
            // 10, get 8 → 65534) and, like any jump over 500, is not counted as loss.
            if (gap in 1..500) rxLost += gap                     // gap = frames missed
        }
        // Seq 0 never moves the expectation. Once any 0 is seen, loss stays off for the rest of
        // the segment.
        if (seq != 0) rxExpSeq = (seq + 1) and 0xFFFF
        rxEmitLive(t)   // throttled live stats
    }

    /** Quality over the window since the last emit → onRxLive(quality, level). No-op when
     *  [meterOn] reports off (this runs on the RX hot path). */
    private fun rxEmitLive(t: Long) {
        // Skipped only when the gate explicitly reports off. With no gate supplied, live stats are
        // always computed.
        if (meterOn?.invoke() == false) return
        if (t - rxLiveAtMs < RX_LIVE_EVERY) return
        // A -1 reading keeps the previous level, so the meter does not blank between fresh
        // readings.
        rxLevel?.invoke()?.let { if (it >= 0) rxLiveV = it }   // update only on a fresh level
        val dFrames = rxFrames - rxLiveFrames
        // A window with under 8 frames repeats the last quality. Only the clock cursor moves, so
        // those frames carry into the next window's count.
        if (dFrames < 8) { rxLiveAtMs = t; if (rxLiveQ >= 0) listener.onRxLive(rxLiveQ, rxLiveV); return }
        val dLost = rxLost - rxLiveLost
        val nowUnder = rxUnderruns?.invoke() ?: -1
        // The underrun delta counts only when both readings are real. Otherwise underruns do not
        // lower the score.
        val dUnder = if (nowUnder >= 0 && rxLiveUnder >= 0) nowUnder - rxLiveUnder else 0
        val nowDrop = rxDrops?.invoke() ?: 0
        val dDrop = nowDrop - rxLiveDrop
        val lossPct = if (rxZeroSeq || dFrames + dLost <= 0) 0.0
                      else 100.0 * dLost / (dFrames + dLost)
        // Example: 45 frames, 5 lost → 10 % loss → 100 − 70 = 30. One underrun in the same window
        // takes it to 0 after clamping.
        val q = (100.0 - 7.0 * lossPct - 30.0 * dUnder - 12.0 * dDrop).toInt().coerceIn(0, 100)
        rxLiveAtMs = t; rxLiveFrames = rxFrames; rxLiveLost = rxLost
        // The current counters become the base for the next window, so each emit scores only what
        // happened since the previous one.
        rxLiveUnder = nowUnder; rxLiveDrop = nowDrop; rxLiveQ = q
        listener.onRxLive(q, rxLiveV)
    }

    private fun rxSegEnd() {
        if (!rxActive) return
        rxActive = false
        // (-1, -1) is sent only if a real quality was ever emitted, so short or unmetered segments
        // cause no clear event.
        if (rxLiveQ != -1) { rxLiveQ = -1; rxLiveV = -1; listener.onRxLive(-1, -1) }   // clear the live stats
        if (rxFrames < 25) return   // <~0.5s = noise/blip, not worth a row
        val u1 = rxUnderruns?.invoke() ?: -1
        // -1 when the underrun counter was missing at either the start or the end of the segment.
        val under = if (u1 < 0 || rxUnderBase < 0) -1 else u1 - rxUnderBase
        JSONObject().put("t", "rxstat").put("talker", rxTalker)
            .put("frames", rxFrames)
            .put("dur", Math.round((now() - rxStartMs) / 100.0) / 10.0)   // sec, 1dp
            .put("loss", if (rxZeroSeq) null else Math.round(1000.0 * rxLost / (rxFrames + rxLost)) / 10.0)  // %, 1dp
            .put("jitter", if (rxFrames > 1) Math.round(rxJitter / (rxFrames - 1)).toInt() else 0)  // ms mean deviation
            .put("under", under)                                  // audio underruns during this segment
            .put("drop", (rxDrops?.invoke() ?: 0) - rxDropBase) // drops during this segment
            .let { o -> netSnapshot?.invoke()?.let { s -> runCatching { o.put("net", JSONObject(s)) } }; o }
            .let { runCatching { ws?.send(it.toString()) } }
    }

    fun connect() {
        val req = Request.Builder().url(url).build()
        // The gateway hello is sent from onOpen. Nothing else may be sent before it.
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val vc = 483
                val vn = "0.129.40"
                webSocket.send(
                    if (ftoken != null)
                        Protocol.helloFtoken(ftoken, linkCodec, vc, vn, cams, devId, dev, ssid, aprsSsid, aprsSymbol, showsImages)
                    else
                        Protocol.hello(user, pass, linkCodec, vc, vn, cams, devId, dev, ssid, aprsSsid, aprsSymbol, showsImages)
                )
                // leftover diag from an earlier connection
                pendingDiag?.let { webSocket.send(it) }
                // Uptime in the death diag counts from socket open, not from welcome.
                connectedAtMs = now()
            }
            // Any text frame, pong included, refreshes liveness before parsing.
            override fun onMessage(webSocket: WebSocket, text: String) { if (muted) return; lastRx = now(); handle(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (muted) return; lastRx = now()
                val bytes = bytes.toByteArray()
                // Frames that Protocol.decodeAudio rejects are dropped, but they have already
                // refreshed lastRx.
                val opus = Protocol.decodeAudio(bytes) ?: return
                // Watch-room audio is not fed to rxOnFrame, so it never affects the RX quality of
                // the joined room.
                if (Protocol.isWatchAudio(bytes)) listener.onWatchAudio(opus) // not counted in RX stats
                else { rxOnFrame(Protocol.audioSeq(bytes)); listener.onAudio(opus) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.w("GatewayClient", "closing $code $reason")
                // Both the code and the exact reason must match. The flag then suppresses the diag
                // and makes die() report onDuplicateLogin.
                if (code == 4409 && reason == "duplicate") duplicate = true
                // 4401 is passed as an auth failure with no evidence text. Other codes become
                // "close <code> <reason>", with "-" for an empty reason.
                die(code == 4401, if (code == 4401) null else "close $code ${reason.ifEmpty { "-" }}")
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w("GatewayClient", "ws failure: ${t.message}")
                // An HTTP 401 on the upgrade response counts as an auth failure. Any other failure
                // is a plain link drop.
                die(response?.code() == 401, "${t.javaClass.simpleName}: ${t.message ?: ""}")
            }
        })

        // Heartbeat/watchdog starts on welcome (see handle "welcome")
    }

    private fun handle(text: String) {
        // Non-JSON text throws JSONException here. A "t" value that is not handled falls to the
        // empty else branch.
        val d = JSONObject(text)
        when (d.optString("t")) {
            "welcome" -> {
                val rooms = d.optJSONArray("channels")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }
                } ?: emptyList()
                val hamRooms = d.optJSONArray("ham_rooms")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }
                } ?: emptyList()
                // The heartbeat and watchdog run only after welcome. Before that, no pings are
                // sent and silence is not timed.
                alive = true; startBeat()
                listener.onStatus(true, false)
                // An empty or absent callsign is passed as null.
                listener.onWelcome(rooms, hamRooms, d.optBoolean("ham_verified", false), d.optString("callsign").ifEmpty { null })
                d.optJSONObject("update")?.let { u ->
                    listener.onUpdate(u.optInt("versionCode"), u.optString("versionName").ifEmpty { null },
                        u.optString("url"), u.optBoolean("force", false))
                }
                // system config can ride along with the welcome
                d.optJSONObject("config")?.let { emitConfig(it) }
            }
            "joined" -> {
                listener.onJoined(
                    d.optString("channel"),
                    d.optString("gps_override").ifEmpty { null },
                    d.optBoolean("record", false),
                    d.optBoolean("cam", false),
                    d.optString("role").ifEmpty { null },
                    d.optBoolean("retune", false),
                    d.optBoolean("retunable", false),
                    d.optBoolean("personal", false),
                    d.optBoolean("listen_only", false),
                    d.optBoolean("photo_room", false),
                    d.optInt("photo_left", 0),
                    d.optBoolean("photo_lendable", false),
                    d.optBoolean("rf", false),
                    d.optInt("announce_id", 0),
                    d.optString("announce_url"),
                    d.optLong("announce_at", 0),
                )
                // current talker in the joined room, if any
                val talker = if (d.isNull("talking")) "" else d.optString("talking")
                // An empty talker tells the listener nobody is speaking. isNull is checked above
                // because optString renders JSON null as "null".
                listener.onTalking(talker, talker.isNotEmpty())
                d.optJSONObject("link")?.let {
                    listener.onLinkHealth(d.optString("channel"), it.optString("state"), it.optString("msg"))
                }
            }
            "talking" -> {
                val active = d.optString("state") == "start"
                val who = d.optString("user"); val nm = d.optString("name")
                // Every "start" restarts the stats segment, even if one is already open. A "stop"
                // without a segment is a no-op.
                if (active) rxSegStart(who) else rxSegEnd()   // RX quality telemetry edges
                // "user · name" when a differing name is given on start
                val display = when { !active -> who; nm.isNotEmpty() && !nm.equals(who, true) -> "$who · $nm"; else -> who }
                // lat/lon are optional; JSON null = unknown
                listener.onTalking(display, active, who, nm,
                    if (d.has("lat") && !d.isNull("lat")) d.optDouble("lat") else null,
                    if (d.has("lon") && !d.isNull("lon")) d.optDouble("lon") else null)
            }
            "photo" -> listener.onRoomPhoto(d.optString("user"), d.optString("room"),
                if (d.optBoolean("notice", false)) null else d.optString("data").ifEmpty { null },   // notice = no picture
                d.optInt("rot", 0))
            "watch_rx" -> listener.onWatchRx(d.optString("state") == "start", d.optString("room"),
                d.optString("by"), d.optString("name"))
            "maplink" -> listener.onMapLink(d.optString("url"), d.optString("error"))
            "floor" -> listener.onFloor(
                d.optString("state"),
                d.optString("by").ifEmpty { null },
                d.optString("reason").ifEmpty { null },
                d.optLong("until", 0),
            )
            "config" -> emitConfig(d)
            "history" -> listener.onHistory(
                d.optJSONArray("items")?.let { a ->
                    (0 until a.length()).map { a.getJSONObject(it) }.map { Rec(it.optInt("id"), it.optString("actor").ifEmpty { null }, it.optLong("ts"), it.optDouble("dur", 0.0), it.optString("url")) }
                } ?: emptyList(),
                d.opt("reason")?.takeIf { it !== JSONObject.NULL }?.toString()?.ifEmpty { null },
                d.optInt("announce_id", 0),
                d.optBoolean("staff", false),
            )
            "retuned" -> listener.onRetuned(d.optString("room"), d.optString("label"), d.optString("by"), d.optString("msg"))
            "retunelist" -> {
                val ids = ArrayList<String>(); val labs = ArrayList<String>()
                // Non-object entries are skipped, so ids and labs stay index-aligned pairs.
                d.optJSONArray("targets")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { ids.add(it.optString("id")); labs.add(it.optString("label")) } }
                listener.onRetuneList(d.optString("room"), d.optString("current"), ids, labs, d.optBoolean("free", false))
            }
            "lastheard" -> {
                listener.onLastHeard(d.optString("room"), d.optJSONArray("items")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> o.optString("user").takeIf { u -> u.isNotEmpty() }?.let { u -> u to o.optLong("ts") * 1000L } } }
                } ?: emptyList())
            }
            "roster" -> {
                val users = d.optJSONArray("users")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }
                } ?: emptyList()
                listener.onRoster(
                    d.optInt("count", users.size),
                    users,
                    d.optJSONObject("external")?.let { e ->
                        e.keys().asSequence().firstOrNull { k -> e.optInt(k, -1) >= 0 || e.optString(k, "").isNotBlank() }?.let { k ->
                            val v = if (e.optInt(k, -1) >= 0) e.optInt(k).toString() else e.optString(k, "")
                            when (k) { "mumble" -> "Mumble $v"; "zello" -> "Zello $v"; "asl", "ts3", "echolink" -> "$k: $v"; else -> "${k.replaceFirstChar { it.uppercase() }} $v" }
                        }
                    },
                    d.optBoolean("patched", false),
                    d.optJSONArray("patch_with")?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } } } ?: emptyList(),
                    d.optJSONArray("located")?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } } } ?: emptyList(),
                    d.optJSONObject("roles")?.let { o -> o.keys().asSequence().associateWith { k -> o.optString(k) } } ?: emptyMap(),
                    d.optJSONArray("retuners")?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } } } ?: emptyList(),
                    d.optJSONObject("positions")?.let { o -> o.keys().asSequence().mapNotNull { k -> o.optJSONArray(k)?.let { if (it.length() >= 2) k to doubleArrayOf(it.optDouble(0), it.optDouble(1), it.optDouble(2, 0.0)) else null } }.toMap() } ?: emptyMap(),
                    d.optJSONArray("muted")?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } } } ?: emptyList(),
                )
            }
            "sos" -> listener.onSos(d.optString("state"), d.optString("by").ifEmpty { null })
            "ring" -> listener.onRing()
            "activity" -> listener.onActivity(d.optString("room"), d.optString("by"), d.optString("name"))
            "linkstate" -> listener.onModNotice(
                (if (d.optBoolean("ok", false)) "🔗 " else "⛔ ") + d.optString("msg")
            )  // external link events → notice line
            "linkhealth" -> listener.onLinkHealth(d.optString("room"), d.optString("state"), d.optString("msg"))
            "dmrqual" -> listener.onDmrQuality(
                d.optString("room"), d.optString("user"),
                d.optDouble("ber", -1.0), d.optDouble("loss", -1.0),
                d.optDouble("sec", 0.0), d.optInt("overs", 0), d.optString("path"),
            )  // DMR quality report
            "gpsack" -> listener.onGpsAck(d.optInt("qid"))
            "gpsboost" -> listener.onGpsBoost(d.optInt("sec"), d.optInt("interval"), d.optBoolean("coarse"))
            "error" -> {
                // Marks the session so the coming death reports onDuplicateLogin with this message
                // and no netdiag.
                if (d.optString("code") == "duplicate") { duplicate = true; dupMsg = d.optString("msg") }
                listener.onError(d.optString("msg"))
            }
            "mod" -> {
                val action = d.optString("action"); val mins = d.optInt("minutes", 0); val rm = d.optString("room")
                // Side effects come first, then every mod action (including unknown ones) also
                // produces a notice line.
                if (action == "retune_on" || action == "retune_off") listener.onRetuneGrant(rm, action == "retune_on")
                if (action == "mute" || action == "ban") listener.onMuteState(true)
                if (action == "unmute") listener.onMuteState(false)
                listener.onModNotice(modText(action, mins, rm, mine = false))
            }
            "modok" -> {
                val action = d.optString("action"); val mins = d.optInt("minutes", 0)
                // mine = true words the notice from the moderator's side, naming the target user.
                listener.onModNotice(modText(action, mins, d.optString("user"), mine = true))
            }
            "pong" -> {}
            "reported" -> listener.onReported(d.optInt("id"), d.optString("key"), d.optString("central"), d.optString("msg", "ส่งเรื่องแล้ว"))
            "pc" -> listener.onPrivateCall(d.optString("action"), d.optString("from"), d.optString("name"),
                d.optString("state"), d.optString("peer"), d.optString("msg"),
                d.optString("role"), d.optString("path"), d.optString("ticket"),
                d.optBoolean("on", false), d.optBoolean("cancelled", false))
            "cam" -> listener.onCam(
                d.optString("action"), d.optString("cam").ifEmpty { null },
                d.optString("mode").ifEmpty { null }, d.optString("path").ifEmpty { null },
                d.optString("ticket").ifEmpty { null })
            "support" -> listener.onModNotice("🛟 ตอบเรื่องที่แจ้ง #${d.optInt("id")}: ${d.optString("reply")}")
            "knock" -> listener.onModNotice("🚪 " + d.optString("user") + " ขอเข้าห้อง — แตะ 👥 เพื่อรับเข้า")
            "announce" -> listener.onAnnounceAck(d.optBoolean("ok", false), d.optString("reason"))
            "renamed" -> listener.onRenamed(d.optString("old"), d.optString("room"), d.optInt("id", 0))
            else -> {}
        }
    }

    /** System config from either `config` message or the welcome hello piggyback (one parser, two doors). */
    private fun emitConfig(c: JSONObject) {
        listener.onConfig(c.optString("gps_mode").ifEmpty { null },
                          c.optInt("gps_interval", -1), c.optInt("mic_gain", -1),
                          c.optInt("watch_gain", -1), c.optInt("tot", -1),
                          codec = c.optString("codec").ifEmpty { null },
                          posPublic = if (c.has("pos_public")) c.optBoolean("pos_public") else null,
                          simAlert = c.optString("sim_alert").ifEmpty { null },
                          simAlertMsg = c.optString("sim_alert_msg").ifEmpty { null },
                          rfGroup = if (c.has("rf_group")) c.optString("rf_group") else null)
    }

    private fun modText(action: String, mins: Int, who: String, mine: Boolean): String {
        // A value of 0 or less selects the no-duration wording.
        val dur = if (mins <= 0) "ถาวร" else "$mins นาที"
        // Unknown actions are shown as the raw action string.
        return when (action) {
            "mute" -> if (mine) "🔇 ปิดเสียง $who ($dur)" else "🔇 คุณถูกปิดเสียงในห้อง $who ($dur)"
            "unmute" -> if (mine) "🔊 ยกเลิกปิดเสียง $who" else "🔊 คุณถูกยกเลิกปิดเสียงในห้อง $who"
            "retune_on" -> if (mine) "🔀 ให้สิทธิ์ย้าย TG/Node แก่ $who" else "🔀 คุณได้รับสิทธิ์ย้าย TG/Node ห้อง $who"
            "retune_off" -> if (mine) "🚫 ยกเลิกสิทธิ์ย้ายของ $who" else "🚫 คุณถูกยกเลิกสิทธิ์ย้าย TG/Node ห้อง $who"
            "ban" -> if (mine) "⛔ แบน $who ($dur)" else "⛔ คุณถูกแบนจากห้อง $who ($dur)"
            "unban" -> if (mine) "✅ ยกเลิกแบน $who" else "✅ คุณถูกยกเลิกแบนจากห้อง $who"
            "promote" -> if (mine) "⭐ แต่งตั้ง $who เป็น operator" else "⭐ คุณได้รับแต่งตั้งเป็น operator ห้อง $who"
            "demote" -> if (mine) "↩ ถอด operator ของ $who" else "↩ คุณถูกถอดจาก operator ห้อง $who"
            else -> action
        }
    }

    private fun startBeat() {
        // Stops any previous heartbeat first, so a repeated welcome never leaves two executors
        // pinging.
        stopBeat()
        // Restarts the silence clock, so the 20 s watchdog counts from welcome.
        lastRx = now()
        beat = Executors.newSingleThreadScheduledExecutor().also {
            // Ticks every 5 s, starting 5 s after welcome. The watchdog therefore fires 20–25 s
            // into a silence.
            it.scheduleWithFixedDelay({
                try {
                    ws?.send(Protocol.ping())
                    // Watchdog: inbound silent too long → drop the link
                    if (now() - lastRx > STALE_MS) { Log.w("GatewayClient", "stale"); die(false, "watchdog: no traffic ${(now()-lastRx)/1000}s") }
                } catch (e: Exception) { die(false, "ping failed: ${e.javaClass.simpleName}") }
            }, 5, 5, TimeUnit.SECONDS)
        }
    }
    private fun stopBeat() { beat?.shutdownNow(); beat = null }

    /** ms since the gateway last sent anything; -1 if nothing has been received yet. */
    fun rxAgeMs(): Long = if (lastRx == 0L) -1L else now() - lastRx

    /** Sends a ping; false if not connected or the send fails. A successful send does not count
     *  as liveness — only inbound frames update [lastRx]. */
    fun probe(): Boolean = try { ws?.send(Protocol.ping()) == true } catch (_: Throwable) { false }

    /**
     * Ordering matters: the diag is built before the socket is cancelled, and the listener is told
     * last.
     */
    private fun die(authFailure: Boolean, evidence: String?) {
        synchronized(this) { if (dead) return; dead = true }
        alive = false
        stopBeat()
        // No netdiag for auth failures, muted clients or duplicate logins.
        if (!authFailure && !muted && !duplicate) stashDiag(evidence ?: "link dropped")   // before ws is torn down
        try { ws?.cancel() } catch (_: Throwable) {}   // teardown errors are ignored
        // A muted client still tears down but tells the listener nothing.
        if (muted) return   // muted: don't notify
        // The duplicate notice precedes onStatus, so the listener knows why the link went down
        // before it reacts.
        if (duplicate) listener.onDuplicateLogin(dupMsg)
        listener.onStatus(false, authFailure)
    }

    /**
     * One-way. After this, inbound frames are ignored and die() neither stashes a diag nor
     * notifies.
     */
    fun mute() { muted = true }

    fun sendMod(user: String, action: String, minutes: Int) {
        ws?.send(JSONObject().put("t", "mod").put("user", user)
            .put("action", action).put("minutes", minutes).toString())
    }

    fun sendMute(on: Boolean) {
        ws?.send(JSONObject().put("t", "mute").put("on", on).toString())
    }

    fun sendRinging(active: Boolean) {
        ws?.send(JSONObject().put("t", "ringing").put("state", if (active) "start" else "stop").toString())
    }

    fun sendReport(cat: String, text: String) {
        ws?.send(JSONObject().put("t", "report").put("cat", cat).put("text", text).toString())
    }

    /** Asks for the list of retune targets. */
    fun sendRetuneList() { ws?.send(JSONObject().put("t", "retune").put("action", "list").toString()) }

    /** Retunes to the given target. */
    fun sendRetune(target: String) {
        ws?.send(JSONObject().put("t", "retune").put("target", target).toString())
    }

    /**
     * Sent verbatim. false when there is no socket or the send throws or is refused.
     */
    fun sendScreenDiag(facts: String): Boolean =
        runCatching { ws?.send(facts) == true }.getOrDefault(false)   // JSON built at the call site

    /** Asks the gateway for a map link to [target]. */
    fun requestMapLink(target: String) {
        runCatching {
            ws?.send(JSONObject().put("t", "maplink").put("target", target).toString())
        }
    }

    fun join(channel: String) { ws?.send(Protocol.join(channel)) }
    fun leave() { ws?.send(Protocol.leave()) }
    fun sendWatch(rooms: List<String>, on: Boolean) { ws?.send(Protocol.watch(rooms, on)) }

    fun ptt(start: Boolean) { ws?.send(Protocol.ptt(start)) }

    /** GPS fix; returns false if not connected or the send is refused. */
    fun sendGps(point: JSONObject, qid: Int): Boolean = ws?.send(Protocol.gps(point, qid)) == true

    /** Batch of GPS points; returns false if not connected or the send is refused. */
    fun sendGpsBatch(points: List<JSONObject>, qid: Int): Boolean = ws?.send(Protocol.gpsBatch(points, qid)) == true

    /** GPS status report. */
    fun sendGpsStat(stat: String, lat: Double? = null, lon: Double? = null,
                    fixAgeMs: Long? = null, dbg: String? = null) {
        ws?.send(Protocol.gpsStat(stat, lat, lon, fixAgeMs, dbg))
    }

    /** RF link state. */
    fun sendRfLink(on: Boolean, freq: String) {
        runCatching { ws?.send(Protocol.rfLink(on, freq)) }
    }

    /** Private call signaling. */
    fun sendPc(action: String, to: String = "") { runCatching { ws?.send(Protocol.pc(action, to)) } }
    fun sendPcCam(on: Boolean) { runCatching { ws?.send(Protocol.pcCam(on)) } }
    /** Battery report. */
    fun sendBatt(pct: Int, charging: Boolean, low: Boolean) { runCatching { ws?.send(Protocol.batt(pct, charging, low)) } }

    /** SOS with optional position. */
    fun sendSos(lat: Double?, lon: Double?) {
        ws?.send(Protocol.sos(lat, lon))
    }

    fun sendSosCancel() { ws?.send(Protocol.sosCancel()) }

    /** Photo upload; position and room delivery are optional. */
    fun sendPhoto(dataB64: String, rot: Int, lat: Double? = null, lon: Double? = null,
                  toRoom: Boolean = false) {
        ws?.send(Protocol.photo(dataB64, rot, lat, lon, toRoom))
    }

    /** Camera offer on/off. */
    fun sendCamOffer(on: Boolean, cam: String?) { ws?.send(Protocol.camOffer(on, cam)) }

    fun sendHistory() { ws?.send(Protocol.history()) }

    /** Sets a recording as the room announcement. */
    fun sendSetAnnounce(recId: Int) { ws?.send(Protocol.setAnnounce(recId)) }

    fun sendClearAnnounce() { ws?.send(Protocol.clearAnnounce()) }

    fun setConfig(gpsMode: String, gpsInterval: Int, micGain: Int, watchGain: Int, tot: Int, posPublic: Boolean) {
        ws?.send(Protocol.setConfig(gpsMode, gpsInterval, micGain, watchGain, tot, posPublic))
    }

    /** One audio frame = one binary WS message; seq is encoded by [Protocol.encodeAudio]. */
    fun sendAudio(seq: Int, opus: ByteArray) {
        // The spread copies the encoded frame into the ByteString.
        ws?.send(ByteString.of(*Protocol.encodeAudio(seq, opus)))
    }

    /** Reports a camera failure. */
    fun sendCamError(why: String) { runCatching { ws?.send(Protocol.camError(why)) } }

    /**
     * Stops the heartbeat first, so the watchdog cannot fire during a deliberate close.
     */
    fun close() {
        stopBeat()
        alive = false
        // 1000 is the standard WebSocket normal-closure code.
        ws?.close(1000, "bye")
        ws = null
        // NOTE: `http` is shared by all instances and is not closed here.
    }

}
