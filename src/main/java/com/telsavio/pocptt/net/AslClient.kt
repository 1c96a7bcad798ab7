/*
 * Sends JSON POST requests that carry the user's credentials to the server's ASL room endpoints,
 * and turns the replies into AslRoom lists or (ok, message) pairs. Both public calls go through
 * post, which returns null on any exception or blank body, so callers treat null as an unreachable
 * server.
 */
package com.telsavio.pocptt.net

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** POST JSON to /api/asl/{list,save}. */
object AslClient {

    /**
     * Trailing slashes are stripped from base so that the appended path starts with a single
     * slash. Error-status bodies are read too, so a JSON reason sent with a non-2xx code still
     * reaches the caller; a body that is not JSON throws and is turned into null.
     */
    private fun post(base: String, path: String, body: JSONObject): JSONObject? = try {
        val c = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 10000; c.readTimeout = 15000
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = c.responseCode
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val txt = stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
        c.disconnect()
        if (txt.isBlank()) null else JSONObject(txt)
    } catch (e: Exception) { null }

    /**
     * Missing keys become 0, an empty string or false, and a missing status becomes "pending".
     */
    private fun parse(o: JSONObject) = AslRoom(
        id = o.optInt("id"),
        roomName = o.optString("room_name"),
        nodeNumber = o.optString("node_number"),
        targetNode = o.optString("target_node"),
        note = o.optString("note"),
        status = o.optString("status", "pending"),
        dnsIp = o.optString("dns_ip"),
        hasSecret = o.optBoolean("has_secret"))

    /** Returns rooms on success (incl. empty), null on failure. */
    fun list(base: String, user: String, pass: String): List<AslRoom>? {
        val r = post(base, "/api/asl/list",
            JSONObject().put("username", user).put("password", pass)) ?: return null
        // A reply with ok false gives null, the same as a network failure, while a missing rooms
        // array gives an empty list.
        if (!r.optBoolean("ok")) return null
        val a = r.optJSONArray("rooms") ?: return emptyList()
        return (0 until a.length()).map { parse(a.getJSONObject(it)) }
    }

    /** Returns (ok, message). */
    fun save(base: String, user: String, pass: String, room: AslRoom, secret: String?, delete: Boolean = false): Pair<Boolean, String> {
        val b = JSONObject().put("username", user).put("password", pass)
            .put("room_name", room.roomName).put("node_number", room.nodeNumber)
            .put("target_node", room.targetNode).put("note", room.note).put("delete", delete)
        // id is sent only when positive, so an id of 0 leaves the field out.
        if (room.id > 0) b.put("id", room.id)
        if (!secret.isNullOrBlank()) b.put("secret", secret)
        val r = post(base, "/api/asl/save", b) ?: return false to "ต่อเซิร์ฟเวอร์ไม่ได้"
        val ok = r.optBoolean("ok")
        var msg = r.optString("msg")
        // The server's msg wins when present. Otherwise a known reason maps to a fixed localized
        // text, and an empty or unknown reason falls back to a generic success or failure text
        // chosen by ok.
        if (msg.isNullOrBlank()) msg = when (r.optString("reason")) {
            "bad_credentials" -> "user หรือรหัสผ่านไม่ถูกต้อง"
            "not_yours" -> "ห้องนี้ไม่ใช่ของคุณ"
            "not_ham" -> "ต้องเป็นนักวิทยุสมัครเล่นที่ยืนยันแล้ว"
            null, "" -> if (ok) "บันทึกแล้ว — รอแอดมินเปิดให้" else "บันทึกไม่สำเร็จ"
            else -> if (ok) "บันทึกแล้ว — รอแอดมินเปิดให้" else "บันทึกไม่สำเร็จ"
        }
        return ok to msg
    }
}
