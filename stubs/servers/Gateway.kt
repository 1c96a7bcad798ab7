// Stand-in for the PTT gateway (not in this project): users, rooms, talkers and recordings in memory.
package servers

import com.telsavio.pocptt.net.Protocol
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/** Speaks the app's side of [Protocol]: text frames are JSON with "t", binary frames audio. */
class Gateway(private val data: Data) {
    private var server = MockWebServer()
    private val lock = Any()
    private val online = LinkedHashMap<String, Conn>()               // user → its socket
    private val holder = HashMap<String, String>()                   // room → floor holder
    private val heard = HashMap<String, HashMap<String, Long>>()     // room → user → epoch s
    private val configs = HashMap<String, JSONObject>()              // user → its last config
    private var reports = 0
    /** user → the points of each gps / gpsbatch it sent, in order (read by tests). */
    val tracks = ConcurrentHashMap<String, MutableList<JSONArray>>()
    private val later = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    /** Room → the user whose radio is bridged to it (rflink on), until rflink off or the user leaves. */
    val rfLinks = ConcurrentHashMap<String, String>()

    val url: String get() = "ws://127.0.0.1:${server.port}/ws"

    /** Again after [stop] too, on a new server: [port] 0 picks a free one. */
    fun start(port: Int) {
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path.orEmpty().startsWith("/rec/")) wav(request.path!!)
                else MockResponse().withWebSocketUpgrade(if (request.path == VIDEO_PATH) VideoConn() else Conn())
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun stop() = server.shutdown()

    private fun msg(t: String) = JSONObject().put("t", t)

    private fun members(room: String) = online.values.filter { it.room == room }

    /** Logged-in users watching [room] from outside it. */
    private fun watchers(room: String) = online.values.filter { room in it.watch && it.room != room }

    private fun roster(room: String) {
        val m = members(room)
        val o = msg("roster").put("count", m.size).put("users", JSONArray(m.map { it.user!!.name }))
            .put("muted", JSONArray(muted[room].orEmpty()))
        m.forEach { it.send(o) }
    }

    private fun lastHeard(room: String) = msg("lastheard").put("room", room).put("items", JSONArray(
        (heard[room] ?: emptyMap<String, Long>()).entries.sortedByDescending { it.value }
            .map { JSONObject().put("user", it.key).put("ts", it.value) }))

    /** One socket; a user once its hello passed. */
    private inner class Conn : WebSocketListener() {
        lateinit var ws: WebSocket
        var user: User? = null
        var room: String? = null
        var watch: Set<String> = emptySet()

        fun send(o: JSONObject) = ws.send(o.toString())

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val d = runCatching { JSONObject(text) }.getOrNull() ?: return
            val u = user
            if (u == null) { if (d.optString("t") == "hello") hello(d); return }
            when (d.optString("t")) {
                "join" -> join(u, d.optString("channel"))
                "leave" -> leave()
                "ptt" -> when (d.optString("state")) { "start" -> pttStart(u); "stop" -> release() }
                "watch" -> watch = if (!d.optBoolean("on")) emptySet() else
                    // plain room names; a "gw:room" key of this gateway is taken too
                    strings(d.optJSONArray("rooms")).map { it.removePrefix("${data.gwId}:") }
                        .filter { it in u.rooms }.toSet()
                "ping" -> send(msg("pong"))
                "history" -> send(history(u, room))
                "announce" -> send(announce(u, room, d))
                "photo" -> photo(u, room, d)
                "cam" -> cam(this, u, d)
                "gpsboost" -> online[d.optString("to")]?.send(msg("gpsboost").put("sec", d.optInt("sec"))
                    .put("interval", d.optInt("interval")).put("coarse", d.optBoolean("coarse")))
                "mod" -> mod(this, d)
                "pc" -> pc(this, u, d)
                "ringing" -> calls[u.name]?.let { k -> online[k.caller]?.send(pcMsg("ringing").put("peer", u.name).put("state", d.optString("state"))) }
                "rflink" -> rfLink(u, d.optBoolean("on"))
                "report" -> {
                    val id = ++reports
                    send(msg("reported").put("id", id).put("key", UUID.randomUUID().toString().take(6))
                        .put("central", "").put("msg", "ได้รับเรื่องแล้ว #$id"))
                }
                "gps" -> gps(u, JSONArray().put(d.getJSONObject("point")), d)
                "gpsbatch" -> gps(u, d.getJSONArray("points"), d)
                "sos" -> sos(u, d)
                "config" -> {
                    val c = JSONObject()
                    CONFIG_KEYS.filter { d.has(it) }.forEach { c.put(it, d.get(it)) }
                    configs[u.name] = c
                    send(JSONObject(c.toString()).put("t", "config"))
                }
            }
        }

        /** Audio: only the floor holder's, relayed to its room and (flagged) to the room's watchers. */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(lock) {
            val u = user ?: return; val r = room ?: return
            if (holder[r] != u.name) return
            val b = bytes.toByteArray()
            val payload = Protocol.decodeAudio(b) ?: return
            val seq = Protocol.audioSeq(b)
            val plain = ByteString.of(*Protocol.frame(seq, payload, watch = false))
            val watched = ByteString.of(*Protocol.frame(seq, payload, watch = true))
            taking[r]?.pcm?.write(payload)
            members(r).filter { it !== this }.forEach { it.ws.send(plain) }
            watchers(r).forEach { it.ws.send(watched) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null); gone()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun hello(d: JSONObject) {
            val u = if (d.has("ftoken")) data.tickets[d.optString("ftoken")]?.let { data.users[it] }
                    else data.auth(d.optString("user"), d.optString("pass"))
            if (u == null) { ws.close(4401, "auth"); return }
            online.put(u.name, this)?.let { old ->
                old.drop()
                old.send(msg("error").put("code", "duplicate").put("msg", "บัญชีนี้เข้าใช้จากเครื่องอื่นแล้ว"))
                old.ws.close(4409, "duplicate")
            }
            user = u
            val w = msg("welcome").put("channels", JSONArray(u.subs)).put("ham_rooms", JSONArray())
                .put("callsign", u.callsign)
            // The app's settings as it last set them, over what data.json keeps for the user.
            val c = JSONObject(u.config.toString())
            configs[u.name]?.let { s -> s.keys().forEach { c.put(it, s.get(it)) } }
            if (c.length() > 0) w.put("config", c)
            data.update()?.let { w.put("update", it) }
            send(w)
        }

        /** Keeps the points, acknowledges them; the last is where the user is now. */
        private fun gps(u: User, points: JSONArray, d: JSONObject) {
            tracks.getOrPut(u.name) { CopyOnWriteArrayList() } += points
            send(msg("gpsack").put("qid", d.optInt("qid")))
        }

        /** Relays an SOS (or its cancel) to the room; the centre acknowledges it a moment later. */
        private fun sos(u: User, d: JSONObject) {
            val r = room ?: return
            val state = d.optString("state")
            val o = msg("sos").put("state", state).put("by", u.name).put("lat", d.opt("lat")).put("lon", d.opt("lon"))
            members(r).filter { it !== this }.forEach { it.send(o) }
            if (state == "start") later.schedule({ send(msg("sos").put("state", "ack").put("by", data.gwName)) }, 1, TimeUnit.SECONDS)
        }

        /** Where [u] last was, when it shares its position with everyone (pos_public). */
        private fun where(u: User): JSONObject? = tracks[u.name]?.lastOrNull()?.let { it.optJSONObject(it.length() - 1) }
            ?.takeIf { configs[u.name]?.optBoolean("pos_public") == true }

        private fun join(u: User, r: String) {
            if (r !in u.rooms) { send(msg("error").put("msg", "ไม่มีสิทธิ์เข้าห้อง $r")); return }
            if (room != r) leave()
            room = r
            send(announced(r, msg("joined").put("channel", r).put("talking", holder[r] ?: JSONObject.NULL)
                .put("record", r in data.recorded).put("photo_room", true).put("rf", r in data.rfRooms)))
            roster(r)
            send(lastHeard(r))
            data.links[r]?.let { send(msg("linkhealth").put("room", r).put("state", it.optString("state")).put("msg", it.optString("msg"))) }
        }

        fun leave() {
            val r = room ?: return
            release()
            user?.let { rfLinks.remove(r, it.name) }
            room = null
            roster(r)
        }

        private fun pttStart(u: User) {
            val r = room
            if (r == null) { send(msg("floor").put("state", "denied").put("reason", "not_joined")); return }
            val h = holder[r]
            if (u.name in muted[r].orEmpty()) { send(msg("floor").put("state", "denied").put("reason", "ถูกปิดเสียงในห้องนี้")); return }
            if (h != null && h != u.name) {
                send(msg("floor").put("state", "denied").put("by", h).put("reason", "busy")); return
            }
            holder[r] = u.name
            send(msg("floor").put("state", "granted").put("by", u.name))
            if (h != null) return   // a repeated start only grants again
            if (r in data.recorded) taking[r] = Recording(++recIds, u.name, System.currentTimeMillis() / 1000)
            val t = msg("talking").put("state", "start").put("user", u.name).put("name", u.display)
            where(u)?.let { t.put("lat", it.optDouble("lat")).put("lon", it.optDouble("lon")) }
            members(r).filter { it !== this }.forEach { it.send(t) }
            val w = msg("watch_rx").put("state", "start").put("room", r).put("by", u.name).put("name", u.display)
            watchers(r).forEach { it.send(w) }
            // Activity reaches the room's other users who are elsewhere.
            val a = msg("activity").put("room", r).put("by", u.name).put("name", u.display)
            online.values.filter { it.room != r && r in it.user?.rooms.orEmpty() }.forEach { it.send(a) }
        }

        /** Gives the floor back if this user holds it. */
        private fun release() {
            val u = user ?: return; val r = room ?: return
            if (holder[r] != u.name) return
            holder.remove(r)
            taking.remove(r)?.takeIf { it.pcm.size() > 0 }?.let { recs.getOrPut(r) { ArrayList() } += it }
            send(msg("floor").put("state", "released").put("by", u.name))
            val t = msg("talking").put("state", "stop").put("user", u.name)
            members(r).filter { it !== this }.forEach { it.send(t) }
            val w = msg("watch_rx").put("state", "stop").put("room", r)
            watchers(r).forEach { it.send(w) }
            heard.getOrPut(r) { HashMap() }[u.name] = System.currentTimeMillis() / 1000
            val lh = lastHeard(r)
            members(r).forEach { it.send(lh) }
        }

        /** Bridges the user's room to its radio, where the room allows it, or ends the bridge. */
        private fun rfLink(u: User, on: Boolean) {
            val r = room ?: return
            if (!on) { rfLinks.remove(r, u.name); return }
            if (r in data.rfRooms) rfLinks[r] = u.name
            else send(msg("error").put("msg", "ห้อง $r ไม่เปิดให้เชื่อม RF Link"))
        }

        /** Out of its room and off the user list; the socket may already be gone. */
        fun drop() {
            leave(); watch = emptySet(); user = null
        }

        private fun gone() = synchronized(lock) {
            val u = user ?: return
            if (online[u.name] === this) online.remove(u.name)
            if (online[u.name] == null) away(u)
            drop()
        }
    }

    /** Rings [user]'s device, as a dispatcher does to find it; false when the user is not online. */
    fun ring(user: String): Boolean = synchronized(lock) { online[user]?.send(msg("ring")) ?: false }

    companion object {
        val CONFIG_KEYS = listOf("gps_mode", "gps_interval", "mic_gain", "watch_gain", "tot", "pos_public")
        const val VIDEO_PATH = "/video"
    }

    // ---- recordings and room announcements ----
    /** A floor holder's talk in a recorded room: pcm16 payloads as relayed, from [ts] (epoch s). */
    private class Recording(val id: Int, val actor: String, val ts: Long) {
        val pcm = java.io.ByteArrayOutputStream()
        val dur: Double get() = pcm.size() / 2 / 16000.0
    }
    private val recs = HashMap<String, MutableList<Recording>>()     // room → its recordings
    private val taking = HashMap<String, Recording>()                // room → the talk being recorded
    private val announcement = HashMap<String, Recording>()          // room → its announcement
    private var recIds = 0

    private fun recUrl(rec: Recording) = "http://127.0.0.1:${server.port}/rec/${rec.id}.wav"

    /** [o] with the announcement of [room], if it has one. */
    private fun announced(room: String, o: JSONObject): JSONObject {
        val a = announcement[room] ?: return o
        return o.put("announce_id", a.id).put("announce_url", recUrl(a)).put("announce_at", a.ts)
    }

    /** The recordings of the joined room, or why there are none. */
    private fun history(u: User, room: String?): JSONObject {
        val o = msg("history").put("staff", u.staff)
        if (room == null || room !in data.recorded) return o.put("items", JSONArray()).put("reason", "ห้องนี้ไม่ได้บันทึกเสียง")
        announcement[room]?.let { o.put("announce_id", it.id) }
        return o.put("items", JSONArray(recs[room].orEmpty().map {
            JSONObject().put("id", it.id).put("actor", it.actor).put("ts", it.ts).put("dur", it.dur).put("url", recUrl(it))
        }))
    }

    /** Staff set one of the room's recordings as its announcement, or clear it. */
    private fun announce(u: User, room: String?, d: JSONObject): JSONObject {
        val o = msg("announce")
        if (!u.staff) return o.put("ok", false).put("reason", "เฉพาะหัวหน้าเท่านั้น")
        if (room == null) return o.put("ok", false).put("reason", "ยังไม่ได้เข้าห้อง")
        if (d.optString("action") == "clear") { announcement.remove(room); return o.put("ok", true) }
        val rec = recs[room].orEmpty().firstOrNull { it.id == d.optInt("id") }
            ?: return o.put("ok", false).put("reason", "ไม่พบบันทึกเสียงนี้")
        announcement[room] = rec
        return o.put("ok", true)
    }

    /** GET /rec/<id>.wav: a recording as a 16 kHz mono WAV file. */
    private fun wav(path: String): MockResponse = synchronized(lock) {
        val id = path.removePrefix("/rec/").removeSuffix(".wav").toIntOrNull()
        val rec = recs.values.flatten().firstOrNull { it.id == id } ?: return MockResponse().setResponseCode(404)
        val pcm = rec.pcm.toByteArray()
        val h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        h.putInt(0x46464952).putInt(36 + pcm.size).putInt(0x45564157)
        h.putInt(0x20746d66).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        h.putInt(0x61746164).putInt(pcm.size)
        return MockResponse().setHeader("Content-Type", "audio/wav").setBody(okio.Buffer().write(h.array()).write(pcm))
    }

    // ---- Photos, camera views, private calls and the video WebSocket ----

    /** Every photo sent, as the command centre gets them: sender and JPEG. */
    val centrePhotos = CopyOnWriteArrayList<Pair<String, ByteArray>>()

    /** A photo reaches the command centre; sent to the room, also the room's other members. */
    private fun photo(u: User, room: String?, d: JSONObject) {
        centrePhotos += u.name to Base64.getDecoder().decode(d.optString("data"))
        if (!d.optBoolean("to_room") || room == null) return
        val o = msg("photo").put("user", u.name).put("room", room).put("data", d.optString("data")).put("rot", d.optInt("rot"))
        members(room).filter { it.user !== u }.forEach { it.send(o) }
    }

    /** One camera's video: its publisher's socket and its subscribers'. */
    private class Stream {
        var pub: WebSocket? = null
        val subs = CopyOnWriteArrayList<WebSocket>()
        fun close() { pub?.close(1000, "end"); subs.forEach { it.close(1000, "end") } }
    }
    private val tickets = HashMap<String, Pair<Stream, Boolean>>()   // ticket → stream, publisher?
    private fun ticket(s: Stream, pub: Boolean) = UUID.randomUUID().toString().also { tickets[it] = s to pub }
    private fun videoMsg(t: String, s: Stream, pub: Boolean) = msg(t).put("path", VIDEO_PATH).put("ticket", ticket(s, pub))

    /** The video WebSocket: vhello with a ticket; a publisher's frames go to its subscribers with a unit length of 0. */
    private inner class VideoConn : WebSocketListener() {
        var stream: Stream? = null
        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(lock) {
            val d = runCatching { JSONObject(text) }.getOrNull() ?: return
            val (s, pub) = tickets[d.optString("ticket")] ?: run { webSocket.close(4401, "ticket"); return }
            stream = s
            if (pub) { s.pub = webSocket; webSocket.send(msg("vready").toString()) } else s.subs += webSocket
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val s = stream ?: return
            val b = bytes.toByteArray()
            if (s.pub !== webSocket || b.size < 5 || b[0].toInt() != 2) return
            val out = ByteString.of(*(b.copyOfRange(0, 4) + byteArrayOf(0) + b.copyOfRange(4, b.size)))
            s.subs.forEach { it.send(out) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        /** A publisher gone ends its stream. */
        private fun gone(ws: WebSocket) { val s = stream ?: return; if (s.pub === ws) s.close() else s.subs -= ws }
    }

    /** A user's camera shown to the command centre (requester) or to the room. */
    private class CamView(val requester: Conn?, val stream: Stream) { var answered = requester == null }
    private val cams = HashMap<String, CamView>()

    private fun camMsg(action: String) = msg("cam").put("action", action)

    /**
     * request / stop (from the command centre, a user of this gateway, naming "to"); offer and
     * error from the phone. The requester gets "answer" with on, and a subscriber ticket when allowed.
     */
    private fun cam(c: Conn, u: User, d: JSONObject) {
        val on = d.optBoolean("on")
        when (d.optString("action")) {
            "request" -> {
                val to = d.optString("to"); val t = online[to]
                if (t == null) { c.send(camMsg("answer").put("from", to).put("on", false).put("why", "offline")); return }
                camEnd(to)
                val v = CamView(c, Stream()).also { cams[to] = it }
                t.send(videoMsg("cam", v.stream, true).put("action", "request").put("cam", d.optString("cam", "back")).put("mode", "live"))
            }
            "stop" -> online[d.optString("to")]?.let { camEnd(d.optString("to")); it.send(camMsg("stop")) }
            "offer" -> {
                val v = cams[u.name]
                if (v != null && !v.answered) {
                    v.answered = true
                    v.requester?.send((if (on) videoMsg("cam", v.stream, false) else msg("cam")).put("action", "answer").put("from", u.name).put("on", on))
                    if (!on) camEnd(u.name)
                } else if (on) {
                    camEnd(u.name)
                    val s = Stream().also { cams[u.name] = CamView(null, it) }
                    c.send(videoMsg("cam", s, true).put("action", "start").put("cam", d.optString("cam")).put("mode", "live"))
                    c.room?.let { r -> members(r).filter { it !== c }.forEach { it.send(videoMsg("cam", s, false).put("action", "view").put("cam", u.name)) } }
                } else camEnd(u.name)
            }
            "error" -> {
                cams[u.name]?.requester?.send(camMsg("answer").put("from", u.name).put("on", false).put("why", d.optString("why")))
                camEnd(u.name)
            }
        }
    }

    private fun camEnd(user: String) { cams.remove(user)?.stream?.close() }

    private val muted = HashMap<String, MutableSet<String>>()   // room → its muted users

    /**
     * A moderator's mute / unmute (from the command centre, naming "to") in the room "to" is in: "to" gets mod
     * and no floor while muted, the room's roster lists it as muted, the moderator gets modok.
     */
    private fun mod(c: Conn, d: JSONObject) {
        val to = d.optString("to"); val action = d.optString("action"); val t = online[to]; val r = t?.room
        if (r == null || action !in listOf("mute", "unmute")) { c.send(msg("error").put("msg", "$to ไม่ได้อยู่ในห้อง")); return }
        if (action == "mute") muted.getOrPut(r) { HashSet() } += to else muted[r]?.remove(to)
        t.send(msg("mod").put("action", action).put("minutes", d.optInt("minutes")).put("room", r))
        c.send(msg("modok").put("action", action).put("minutes", d.optInt("minutes")).put("user", to))
        roster(r)
    }

    /** A private call between two users; it is up once the callee accepted. */
    private class Call(val caller: String, val callee: String) {
        var up = false
        val camOn = HashSet<String>()
        val streams = HashMap<String, Stream>()
        fun other(n: String) = if (n == caller) callee else caller
    }
    private val calls = HashMap<String, Call>()   // each party → its call

    private fun pcMsg(action: String) = msg("pc").put("action", action)

    /** call / accept / reject / hangup / cam, relayed to the other party as ring, connected, end and cam. */
    private fun pc(c: Conn, u: User, d: JSONObject) {
        val to = d.optString("to")
        when (d.optString("action")) {
            "call" -> {
                val t = online[to]
                if (t == null || to == u.name || to in calls || u.name in calls) {
                    c.send(pcMsg("end").put("peer", to).put("msg", "$to ไม่ว่าง")); return
                }
                val k = Call(u.name, to); calls[u.name] = k; calls[to] = k
                t.send(pcMsg("ring").put("from", u.name).put("name", u.display))
            }
            "accept" -> {
                val k = calls[u.name]?.takeIf { !it.up && it.callee == u.name } ?: return
                k.up = true
                for (n in listOf(k.caller, k.callee)) online[n]?.send(pcMsg("connected").put("peer", k.other(n)))
                k.camOn.forEach { pcCam(k, it) }
            }
            "reject" -> {
                val k = calls[u.name]?.takeIf { !it.up && it.callee == u.name } ?: return
                callEnd(k)
                online[k.caller]?.send(pcMsg("end").put("peer", u.name).put("msg", "${u.name} ไม่รับสาย"))
            }
            "hangup" -> calls[u.name]?.let { hangUp(it, u) }
            "cam" -> {
                val k = calls[u.name] ?: return
                if (d.optBoolean("on")) { k.camOn += u.name; if (k.up) pcCam(k, u.name); return }
                k.camOn -= u.name; k.streams.remove(u.name)?.close()
                online[k.other(u.name)]?.send(pcMsg("cam").put("role", "sub").put("from", u.name).put("on", false))
            }
        }
    }

    /** [n]'s camera in call [k]: a publisher ticket to [n], a subscriber ticket to the other party. */
    private fun pcCam(k: Call, n: String) {
        k.streams.remove(n)?.close()
        val s = Stream().also { k.streams[n] = it }
        online[n]?.send(videoMsg("pc", s, true).put("action", "cam").put("role", "pub").put("on", true))
        online[k.other(n)]?.send(videoMsg("pc", s, false).put("action", "cam").put("role", "sub").put("from", n).put("on", true))
    }

    /** A call hung up before it was answered is a cancelled one for the callee. */
    private fun hangUp(k: Call, u: User) {
        callEnd(k)
        online[k.other(u.name)]?.send(if (k.up) pcMsg("end").put("peer", u.name)
            else pcMsg("end").put("from", u.name).put("name", u.display).put("cancelled", true))
    }

    private fun callEnd(k: Call) { calls.remove(k.caller); calls.remove(k.callee); k.streams.values.forEach { it.close() } }

    /** A user gone offline: its call hung up, its camera view ended. */
    private fun away(u: User) { calls[u.name]?.let { hangUp(it, u) }; camEnd(u.name) }
}
