// Stand-in for the central server (not in this project): plan, rooms, subscriptions, watch, ASL rooms in memory.
package servers

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the POST JSON requests of PlanClient and AslClient. PlanClient reads its ok flag and some
 * fields under the key "", so the answers carry them there.
 */
class Central(private val data: Data, private val gatewayUrl: () -> String) {
    private val server = MockWebServer()
    // What the app saved, for tests to read.
    val subscribed = HashSet<String>()              // users who saved subscriptions (User.subs)
    val watch = HashMap<String, Set<String>>()     // user → watched room names
    val watchOn = HashMap<String, Boolean>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@Central) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        data.centralUrl = url
    }

    fun stop() = server.shutdown()

    private fun answer(r: RecordedRequest): MockResponse {
        val d = runCatching { JSONObject(r.body.readUtf8()) }.getOrElse { JSONObject() }
        val u = data.auth(d.optString("username"), d.optString("password"))
        val o = when (val path = r.path.substringBefore('?')) {
            "/api/device/announce" -> announce()
            // PlanClient.claimDmrId posts to the base URL itself
            "/" -> claimDmr(u, d)
            "/update.apk" -> return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(okio.Buffer().write(apk))
            "/api/plan", "/api/rooms", "/api/subscribe", "/api/watch" -> when {
                u == null -> JSONObject().put("", false).put("reason", "bad_credentials")
                    .put("msg", "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง")
                path == "/api/plan" -> plan(u)
                path == "/api/rooms" -> rooms(u)
                path == "/api/subscribe" -> ok().also {
                    u.subs = keys(u, d.optJSONArray("rooms"))
                    subscribed += u.name
                }
                else -> ok().also {
                    if (d.has("rooms")) watch[u.name] = keys(u, d.optJSONArray("rooms")).toSet()
                    if (d.has("")) watchOn[u.name] = d.optBoolean("")   // the ssid sent along is not kept
                }
            }
            "/api/asl/list", "/api/asl/save" -> when {
                u == null -> JSONObject().put("ok", false).put("reason", "bad_credentials")
                path == "/api/asl/list" -> JSONObject().put("ok", true).put("rooms",
                    JSONArray(data.asl.filter { it.owner == u.name }.map { asl(it) }))
                else -> aslSave(u, d)
            }
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(o.toString())
    }

    private fun ok() = JSONObject().put("", true)

    /** The update's APK: this app as packaged (target/resources.ap_), its binary manifest at the version
     *  offered, signed (JAR v1) with the app's key. */
    private val apk: ByteArray by lazy {
        val code = data.device.optJSONObject("update")?.optInt("versionCode") ?: 0
        val unsigned = java.io.File.createTempFile("update", ".apk").apply { deleteOnExit() }
        java.util.zip.ZipFile("target/resources.ap_").use { src ->
            java.util.zip.ZipOutputStream(unsigned.outputStream()).use { z ->
                for (e in src.entries()) {
                    val b = src.getInputStream(e).use { it.readBytes() }
                    z.putNextEntry(java.util.zip.ZipEntry(e.name))
                    z.write(if (e.name == "AndroidManifest.xml") versionCode(b, code) else b)
                }
            }
        }
        val out = java.io.ByteArrayOutputStream()
        java.util.zip.ZipFile(unsigned).use { AppKey.signer().sign(it, out) }
        out.toByteArray()
    }

    /** Sets android:versionCode (attribute resource 0x0101021b) in binary XML [x] to [code]. */
    private fun versionCode(x: ByteArray, code: Int): ByteArray {
        val b = java.nio.ByteBuffer.wrap(x).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        var name = -1
        var at = b.getShort(2).toInt()
        while (at < x.size) {
            val size = b.getInt(at + 4)
            when (b.getShort(at).toInt()) {
                0x0180 -> for (i in 0 until (size - 8) / 4) if (b.getInt(at + 8 + 4 * i) == 0x0101021b) name = i
                0x0102 -> {   // a start tag: its attributes, each [ns, name, raw, size/type, data]
                    val first = at + 16 + b.getShort(at + 24); val step = b.getShort(at + 26)
                    for (i in 0 until b.getShort(at + 28)) if (b.getInt(first + i * step + 4) == name) b.putInt(first + i * step + 16, code)
                }
            }
            at += size
        }
        return x
    }

    /** A device's heartbeat: data's device answer, the update's url absolute. A ring is asked once:
     *  the next heartbeat has none. No device is bound to a user here. */
    private fun announce(): JSONObject {
        val o = JSONObject(data.device.toString()).put("", true).put("bound", false)
        data.update()?.let { o.put("update", it) }
        if (data.device.optBoolean("ring")) data.device.put("ring", false)
        return o
    }

    /** Gives the user the DMR ID asked for (under ""), unless another user holds it. */
    private fun claimDmr(u: User?, d: JSONObject): JSONObject {
        val id = d.optString("").trim().toIntOrNull() ?: 0
        return when {
            u == null -> JSONObject().put("", false).put("msg", "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง")
            id <= 0 -> JSONObject().put("", false).put("msg", "DMR ID ต้องเป็นตัวเลข")
            data.users.values.any { it !== u && it.dmrId == id } ->
                JSONObject().put("", false).put("msg", "DMR ID $id เป็นของผู้ใช้อื่น")
            else -> ok().put("msg", "ได้ DMR ID $id แล้ว").also { u.dmrId = id }
        }
    }

    /** The user's room names among "gw:room" keys of this gateway. */
    private fun keys(u: User, a: JSONArray?) =
        strings(a).filter { it.startsWith("${data.gwId}:") }.map { it.substringAfter(':') }
            .filter { it in u.rooms }

    private fun plan(u: User): JSONObject {
        val g = JSONObject().put("slug", data.gwSlug).put("name", data.gwName)
            .put("region", data.gwRegion).put("kind", data.gwKind)
            // the gateway's WebSocket URL; the order groups, also read under "", stay empty
            .put("", gatewayUrl())
            .put("token", data.ticket(u.name))
            .put("rooms", JSONArray(u.subs)).put("federated_rooms", JSONArray())
            .put("room_ids", JSONObject(u.subs.associateWith { data.roomIds[it] }))
            .put("watch", JSONArray(u.rooms.filter { it in watch[u.name].orEmpty() }))
            .put("watch_on", watchOn[u.name] ?: false)
        return ok().put("user", JSONObject().put("username", u.name).put("org", 0).put("", u.dmrId))
            .put("gateways", JSONArray().put(g))
    }

    private fun rooms(u: User): JSONObject = ok()
        .put("rooms", JSONArray(u.rooms.map { room ->
            // PlanClient reads the gw id, the on flag and the room id all under "": the gw id,
            // read first, is given; the on flag then falls back to true, the room id is the gw id.
            JSONObject().put("", data.gwId).put("gw_name", data.gwName).put("room", room)
                .put("personal", false).put("watch", if (room in watch[u.name].orEmpty()) 1 else 0)
        }))
        .put("has_subs", u.name in subscribed).put("watch_on", watchOn[u.name] ?: false)

    private fun asl(a: AslEntry) = JSONObject().put("id", a.id).put("room_name", a.roomName)
        .put("node_number", a.nodeNumber).put("target_node", a.targetNode).put("note", a.note)
        .put("status", a.status).put("dns_ip", a.dnsIp).put("has_secret", a.secret.isNotEmpty())

    /** Adds a room (no id), updates one (id) or deletes one (delete), only the user's own. */
    private fun aslSave(u: User, d: JSONObject): JSONObject {
        val id = d.optInt("id", 0)
        val a = if (id > 0) data.asl.firstOrNull { it.id == id } else null
        if (id > 0 && a?.owner != u.name) return JSONObject().put("ok", false).put("reason", "not_yours")
        if (d.optBoolean("delete")) {
            if (a != null) data.asl.remove(a)
            return JSONObject().put("ok", a != null).put("msg", if (a != null) "ลบแล้ว" else "ไม่พบห้อง")
        }
        val e = a ?: AslEntry((data.asl.maxOfOrNull { it.id } ?: 0) + 1, u.name, "", "", "", "",
            "pending", "", "").also { data.asl += it }
        e.roomName = d.optString("room_name"); e.nodeNumber = d.optString("node_number")
        e.targetNode = d.optString("target_node"); e.note = d.optString("note")
        if (d.optString("secret").isNotBlank()) e.secret = d.optString("secret")
        return JSONObject().put("ok", true).put("id", e.id)
            .put("msg", if (a == null) "บันทึกแล้ว — รอแอดมินเปิดให้" else "แก้ไขแล้ว")
    }
}
