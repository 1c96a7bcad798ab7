// Stand-in data for the gateway and central stand-ins (neither server is in this project).
package servers

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class User(val name: String, val pass: String, val display: String, val callsign: String,
           var dmrId: Int, rooms: List<String>,
           /** What the gateway's config carries for this user besides the app's own settings (sim_alert, sim_alert_msg, codec). */
           val config: JSONObject = JSONObject(), val staff: Boolean = false) {
    /** The account's rooms at the central: one added later is not subscribed, one taken away no longer is. */
    var rooms = rooms
        set(v) { subs = subs.filter { it in v }; field = v }
    /** The rooms subscribed to (the central's subscribe), which the plan and the welcome list: at first all. */
    var subs = rooms
}

class AslEntry(val id: Int, val owner: String, var roomName: String, var nodeNumber: String,
               var targetNode: String, var note: String, var status: String, var dnsIp: String,
               var secret: String)

/** data.json, plus what both stand-ins share while they run (the join tickets). */
class Data(file: File) {
    private val j = JSONObject(file.readText())
    private val gw = j.getJSONObject("gateway")
    val gwId = gw.getInt("id")
    val gwSlug: String = gw.getString("slug")
    val gwName: String = gw.optString("name", gwSlug)
    val gwRegion: String = gw.optString("region")
    val gwKind: String = gw.optString("kind", "public")
    /** room name → room id, in the file's order. */
    val roomIds: Map<String, Int> = gw.getJSONObject("rooms").let { r ->
        r.keys().asSequence().associateWith { r.getInt(it) }
    }
    /** Rooms whose talk is recorded (joined's record flag). */
    val recorded: Set<String> = strings(gw.optJSONArray("recorded")).toSet()
    /** room → its external link's health, sent on joining it (state, msg). */
    val links: Map<String, JSONObject> = gw.optJSONObject("links")?.let { l ->
        l.keys().asSequence().associateWith { l.getJSONObject(it) }
    } ?: emptyMap()
    /** Rooms that may be bridged to a phone's radio (RF link). */
    val rfRooms: Set<String> = strings(gw.optJSONArray("rf_rooms")).toSet()
    val users: Map<String, User> = objects(j.getJSONArray("users")).associate { u ->
        u.getString("username") to User(u.getString("username"), u.getString("password"),
            u.optString("name"), u.optString("callsign"), u.optInt("dmr_id"),
            strings(u.optJSONArray("rooms")).filter { it in roomIds }, u.optJSONObject("config") ?: JSONObject(),
            u.optBoolean("staff"))
    }
    val asl = objects(j.optJSONArray("asl_rooms") ?: JSONArray()).map {
        AslEntry(it.getInt("id"), it.getString("owner"), it.optString("room_name"),
            it.optString("node_number"), it.optString("target_node"), it.optString("note"),
            it.optString("status", "pending"), it.optString("dns_ip"), it.optString("secret"))
    }.toMutableList()
    /** The DMR master's password; its logins are the users' DMR IDs. */
    val dmrPassword: String = j.optJSONObject("dmr_master")?.optString("password").orEmpty()
    /** What the central tells a device at its heartbeat (ring, policy, update, key template,
     *  obsolete packages); a test may set another. The update's url is a path on the central. */
    var device: JSONObject = j.optJSONObject("device") ?: JSONObject()
    /** The central's base URL, once it started: the update's APK is served there. */
    var centralUrl = ""
    /** Join ticket → user: the central issues them, the gateway takes them in a hello. */
    val tickets = ConcurrentHashMap<String, String>()

    fun auth(user: String, pass: String): User? = users[user]?.takeIf { it.pass == pass }

    /** The update offered, its url made absolute on the central; null = none. */
    fun update(): JSONObject? = device.optJSONObject("update")?.let { JSONObject(it.toString()) }?.apply {
        if (optString("url").startsWith("/")) put("url", centralUrl + optString("url"))
    }

    fun ticket(user: String): String = UUID.randomUUID().toString().also { tickets[it] = user }
}

fun objects(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }

fun strings(a: JSONArray?): List<String> =
    a?.let { (0 until it.length()).map { i -> it.getString(i) } } ?: emptyList()
