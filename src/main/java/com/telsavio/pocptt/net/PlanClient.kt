/*
 * Talks to a central server through blocking JSON POSTs: the station plan, QR images, the device
 * heartbeat, room lists, DMR ID claims, watch settings and subscriptions. Every call shares one
 * OkHttp client. Each public method trims trailing slashes from the base URL, posts credentials or
 * a device id to one endpoint, and turns the reply into a typed value. Failures come back as Err,
 * null or false instead of exceptions. fetch and announce parse gateways the same way, through
 * parseGateways and the list and map helpers, and announce also hands parts of its reply to caller
 * callbacks before it checks binding.
 */
package com.telsavio.pocptt.net

import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Fetches this station's assigned plan (gateways + rooms) from the central server,
 *  using its credentials. */
object PlanClient {
    /**
     * One client built once and reused by every request, so all calls share its connection pool
     * and its 8-second connect and read timeouts. The builder passes through Tls12.enable before
     * build().
     */
    private val http = Tls12.enable(
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
    ).build()
    /**
     * Media type attached to every request body this object sends.
     */
    private val JSON = MediaType.parse("application/json; charset=utf-8")

    /**
     * Outcome of fetch and announce. Err.reason is "http_<code>" for a non-2xx status, "network:
     * <message>" for any thrown exception, "unbound" from announce, or the server's own reason.
     */
    sealed class Result {
        // ssid stays -1 when it comes from fetch, which never reads it. dmrId and orgId fall back
        // to 0 when the reply has no user object.
        data class Ok(
            val username: String,
            val gateways: List<GwPlan>,
            /** Radio SSID the central reports for this user, or -1 if unknown. */
            val ssid: Int = -1,
            /** DMR ID assigned by the central; 0 if none. */
            val dmrId: Int = 0,
            /** Org id from the user's "org" field; 0 if none. */
            val orgId: Int = 0,
        ) : Result()
        // msg defaults to empty and only the server-reason path fills it.
        data class Err(val reason: String, val msg: String = "") : Result()
    }

    /** Logs in and fetches the plan; the central's username replaces [username] when present. */
    fun fetch(centralBase: String, username: String, password: String): Result {
        // Removes every trailing slash, so a base ending in "//" still gives a single slash before
        // "/api/plan".
        val base = centralBase.trimEnd('/')
        val req = Request.Builder().url("$base/api/plan")
            .post(RequestBody.create(JSON, JSONObject().put("username", username)
                .put("password", password).toString()))
            .build()
        // Any Exception is caught here, including JSON parse errors of a malformed body, so those
        // also surface as "network: ...".
        return try {
            // execute() blocks the calling thread until the reply or a timeout. use closes the
            // response even on the early returns below.
            http.newCall(req).execute().use { resp ->
                val txt = resp.body()?.string() ?: ""
                // A non-2xx status returns before parsing; a 404 gives Err("http_404").
                if (!resp.isSuccessful) return Result.Err("http_" + resp.code())
                val j = JSONObject(txt)
                // A missing or false flag gives Err with the server's reason, defaulting to
                // "error", and its msg.
                if (!j.optBoolean("", false))
                    return Result.Err(j.optString("reason", "error"), j.optString("msg"))
                // optString yields "" rather than null for a missing username, so the argument is
                // used only when the whole user object is absent.
                Result.Ok(
                    j.optJSONObject("user")?.optString("username") ?: username,
                    parseGateways(j.optJSONArray("gateways")),
                    -1,
                    j.optJSONObject("user")?.optInt("", 0) ?: 0,
                    j.optJSONObject("user")?.optInt("org", 0) ?: 0)
            }
        } catch (e: Exception) { Result.Err("network: " + e.message) }
    }

    /** Settings QR: returns the PNG bytes rendered by the central, or null on any failure. */
    fun settingsQr(centralBase: String, username: String, password: String, ssid: Int): ByteArray? {
        // The trimmed base is also sent in the body as "base", alongside the credentials and ssid.
        val base = centralBase.trimEnd('/')
        val req = Request.Builder().url("$base/api/settings_link")
            .post(RequestBody.create(JSON, JSONObject().put("username", username)
                .put("password", password).put("ssid", ssid).put("base", base).toString()))
            .build()
        return try {
            // Any non-2xx status, a missing body or a thrown exception all give null; the bytes
            // are returned unchecked.
            http.newCall(req).execute().use { if (it.isSuccessful) it.body()?.bytes() else null }
        } catch (e: Exception) { null }
    }

    /** Claim QR for this device: returns the PNG bytes rendered by the central, or null
     *  on any failure. */
    fun claimQr(centralBase: String, deviceId: String): ByteArray? {
        val base = centralBase.trimEnd('/')
        // Same pattern as settingsQr, but it sends only the device id and base, with no
        // credentials.
        val req = Request.Builder().url("$base/api/claim_link")
            .post(RequestBody.create(JSON, JSONObject()
                .put("device", deviceId).put("base", base).toString()))
            .build()
        return try {
            // Non-2xx, no body or any exception yields null.
            http.newCall(req).execute().use { if (it.isSuccessful) it.body()?.bytes() else null }
        } catch (e: Exception) { null }
    }

    /** Device heartbeat: announces this device to the central and dispatches the reply's
     *  ring / policy / update / obsolete-package / key-template instructions to the callbacks.
     *  Returns Ok only when the device is bound to a user. */
    fun announce(
        centralBase: String, deviceId: String, brand: String, model: String,
        androidId: String, version: String,
        bindings: Map<String, Any>? = null,
        powerOk: Boolean? = null,
        owner: Boolean? = null,
        polState: String? = null,
        sim: JSONObject? = null,
        sims: JSONArray? = null,
        onRing: () -> Unit = {},
        onPolicy: (JSONObject) -> Unit = {},
        onUpdate: (Int?, String?, String, Boolean) -> Unit = { _, _, _, _ -> },
        onKeyTemplate: (KeyTemplate) -> Unit = {},
        onObsolete: (List<Pair<String, String>>) -> Unit = {},  // (package, label) pairs
    ): Result {
        val base = centralBase.trimEnd('/')
        // The request body carries only device_id, brand, model, version and the fixed dist value
        // "play".
        val body = JSONObject().put("device_id", deviceId).put("brand", brand)
            .put("model", model).put("version", version)
            .put("dist", "play")
        val req = Request.Builder().url("$base/api/device/announce")
            .post(RequestBody.create(JSON, body.toString())).build()
        return try {
            http.newCall(req).execute().use { resp ->
                val txt = resp.body()?.string() ?: ""
                // Checks the HTTP status before the callbacks, so a non-2xx reply triggers none of
                // them.
                if (!resp.isSuccessful) return Result.Err("http_" + resp.code())
                val j = JSONObject(txt)
                // A missing or false flag also skips every callback.
                if (!j.optBoolean("", false))
                    return Result.Err(j.optString("reason", "error"), j.optString("msg"))
                // The callbacks run synchronously on the calling thread, in this order: ring,
                // policy, update, obsolete packages, key template. They run before the bound
                // check, so an unbound device still gets them.
                if (j.optBoolean("ring", false)) onRing()
                j.optJSONObject("policy")?.let(onPolicy)
                // An update needs a positive versionCode. An empty versionName is passed as null,
                // while the url is passed even when empty.
                j.optJSONObject("update")?.let { u ->
                    val vc = u.optInt("versionCode", 0)
                    if (vc > 0) onUpdate(vc,
                        u.optString("versionName").takeIf { it.isNotEmpty() },
                        u.optString("url"), u.optBoolean("force", false))
                }
                // Entries that are not objects, or that have an empty pkg, are skipped. The label
                // falls back to the package name, and onObsolete is called only when something
                // remains.
                j.optJSONArray("obsolete_packages")?.let { arr ->
                    val list = ArrayList<Pair<String, String>>()
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val pkg = o.optString("pkg")
                        if (pkg.isNotEmpty())
                            list += pkg to o.optString("label").ifEmpty { pkg }
                    }
                    if (list.isNotEmpty()) onObsolete(list)
                }
                // Missing ints become 0 and missing strings become "", so a sparse template still
                // builds. force defaults to false.
                j.optJSONObject("key_template")?.let { kt ->
                    onKeyTemplate(KeyTemplate(
                        kt.optInt(""), kt.optInt(""), kt.optInt("down"),
                        kt.optInt(""), kt.optString(""),
                        kt.optString(""),
                        kt.optString(""),
                        kt.optBoolean("force", false)))
                }
                // Reached only after all callbacks have fired. The central's reply must say bound
                // for Ok.
                if (!j.optBoolean("bound", false)) return Result.Err("unbound")
                // Unlike fetch, username falls back to "" here, and ssid is read from the top
                // level of the reply, -1 when absent.
                Result.Ok(
                    j.optJSONObject("user")?.optString("username") ?: "",
                    parseGateways(j.optJSONArray("gateways")),
                    j.optInt("ssid", -1),
                    j.optJSONObject("user")?.optInt("", 0) ?: 0,
                    j.optJSONObject("user")?.optInt("org", 0) ?: 0)
            }
        } catch (e: Exception) { Result.Err("network: " + e.message) }
    }

    /**
     * getJSONObject throws on a non-object element, and the caller's catch turns that into an Err
     * for the whole call. name falls back to slug; region, pttUrl and token become null when
     * empty; kind defaults to "public"; hasSubs is always false here.
     */
    private fun parseGateways(arr: JSONArray?): List<GwPlan> =
        arr?.let { (0 until it.length()).map { i -> it.getJSONObject(i) }.map { g ->
            GwPlan(
                slug = g.optString("slug"),
                name = g.optString("name").ifEmpty { g.optString("slug") },
                region = g.optString("region").takeIf { it.isNotEmpty() },
                kind = g.optString("kind", "public"),
                pttUrl = g.optString("").takeIf { it.isNotEmpty() },
                token = g.optString("token").takeIf { it.isNotEmpty() },
                rooms = strList(g.optJSONArray("rooms")),
                federated = strList(g.optJSONArray("federated_rooms")),
                roomIds = parseIntMap(g.optJSONObject("room_ids")),
                roomGroups = parseStrMap(g.optJSONObject("room_groups")),
                roomOrgs = parseStrMap(g.optJSONObject("room_orgs")),
                roomOrgCats = parseStrMap(g.optJSONObject("room_org_cats")),
                orderGroups = strList(g.optJSONArray("")),
                watch = strList(g.optJSONArray("watch")),
                watchOn = g.optBoolean("watch_on", false),
                hasSubs = false)
        } } ?: emptyList()

    /**
     * getString throws on a missing element, and that propagates to the caller's catch like
     * parseGateways.
     */
    private fun strList(a: JSONArray?): List<String> =
        a?.let { (0 until it.length()).map { i -> it.getString(i) } } ?: emptyList()

    /**
     * Keeps the reply's key order via associateWith; values are read with optString.
     */
    private fun parseStrMap(o: JSONObject?): Map<String, String> = o?.let {
        it.keys().asSequence().associateWith { k -> it.optString(k) }
    } ?: emptyMap()

    /**
     * Values that are not numeric become 0 rather than failing the parse.
     */
    private fun parseIntMap(o: JSONObject?): Map<String, Int> = o?.let {
        it.keys().asSequence().associateWith { k -> it.optInt(k, 0) }
    } ?: emptyMap()

    /** One room row from the central's `/api/rooms` reply. */
    data class RoomItem(
        val gw: Int,           // gateway id
        val gwName: String,
        val room: String,
        var on: Boolean,
        val id: Int = 0,        // room id; 0 when absent
        // personal-channel marker from the central
        val personal: Boolean = false,
        // watch id; 0 when absent
        val watch: Int = 0,
    ) { val key: String get() = "$gw:$room" }

    /**
     * Room state with watchOn defaulting to false. fetchRoomState also returns it with hasSubs
     * false when the reply lacks a rooms array.
     */
    data class RoomState(val hasSubs: Boolean, val rooms: List<RoomItem>,
                         val watchOn: Boolean = false)

    /** Key template the central sends in the announce reply. */
    data class KeyTemplate(val ptt: Int, val up: Int, val down: Int, val sos: Int,
                           val knob: String,
                           /** key action names for key-down / key-up */
                           val pttDown: String,
                           val pttUp: String,
                           val force: Boolean = false)

    /**
     * Reply of claimDmrId; any exception produces (false, "", 0).
     */
    data class DmrResult(val ok: Boolean, val msg: String, val dmrId: Int)

    /**
     * The viewer's rooms from the central (`/api/rooms`).
     * null ⇒ central unreachable / rejected.
     */
    fun fetchRooms(centralBase: String, username: String, password: String,
                   device: String = ""): List<RoomItem>? =
        fetchRoomState(centralBase, username, password, device)?.rooms

    /**
     * Full viewer room state for this device. Returns null on error; a reply without a
     * rooms array gives an empty state.
     */
    fun fetchRoomState(centralBase: String, username: String, password: String,
                       device: String = ""): RoomState? {
        val base = centralBase.trimEnd('/')
        val req = Request.Builder().url("$base/api/rooms")
            .post(RequestBody.create(JSON, JSONObject().put("username", username)
                .put("password", password).put("device", device).toString())).build()
        return try {
            // No status check: an error body that is valid JSON is still read, and one that is not
            // throws and yields null.
            http.newCall(req).execute().use { resp ->
                val j = JSONObject(resp.body()?.string() ?: "")
                if (!j.optBoolean("", false)) return null
                // A reply without rooms returns an empty state with hasSubs and watchOn false,
                // even if the reply carries them.
                val arr = j.optJSONArray("rooms") ?: return RoomState(false, emptyList())
                val hasSubs = j.optBoolean("has_subs", false)
                // A non-object element throws and the whole call returns null. Each item's key
                // joins gateway id and room, so gateway 3 and room "ops" give "3:ops".
                val rooms = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                    // The on flag defaults to true when the reply omits it; personal defaults to
                    // false and watch to 0.
                    RoomItem(it.optInt(""), it.optString("gw_name"), it.optString("room"),
                             it.optBoolean("", true), it.optInt(""),
                             it.optBoolean("personal", false), it.optInt("watch", 0))
                }
                val watchOn = j.optBoolean("watch_on", false)
                RoomState(hasSubs, rooms, watchOn)
            }
        } catch (e: Exception) { null }
    }

    /**
     * Asks the central to assign [dmrId] to this user/device. Network errors give
     * `ok = false`.
     */
    fun claimDmrId(centralBase: String, username: String, password: String,
                   dmrId: String, device: String = ""): DmrResult {
        val base = centralBase.trimEnd('/')
        val req = Request.Builder().url("$base")
            .post(RequestBody.create(JSON, JSONObject().put("username", username)
                .put("password", password).put("device", device).put("", dmrId).toString()))
            .build()
        return try {
            // No status check here either; the reply is parsed as JSON whatever the code.
            http.newCall(req).execute().use { resp ->
                val j = JSONObject(resp.body()?.string() ?: "")
                // Missing reply fields give ok false, an empty msg and an id of 0.
                DmrResult(j.optBoolean("", false), j.optString("msg").ifEmpty { "" },
                          j.optInt("", 0))
            }
        } catch (e: Exception) { DmrResult(false, "", 0) }
    }

    /** Saves the watch room set to the central. Returns true on success. */
    fun saveWatchRooms(centralBase: String, username: String, password: String,
                       keys: List<String>, device: String = ""): Boolean =
        postWatch(centralBase, username, password, device, keys, null, 0)

    /** Sets the central watch flag; [ssid] is sent along when positive.
     *  Returns true on success. */
    fun saveWatchOn(centralBase: String, username: String, password: String,
                    on: Boolean, device: String = "", ssid: Int = 0): Boolean =
        postWatch(centralBase, username, password, device, null, on, ssid)

    /**
     * Shared body of saveWatchRooms and saveWatchOn: a non-null keys sends a rooms array, and a
     * non-null on sends the flag. ssid goes only with the flag and only when positive, so
     * saveWatchOn with ssid 0 omits it while ssid 5 sends 5.
     */
    private fun postWatch(centralBase: String, username: String, password: String,
                          device: String, keys: List<String>?, on: Boolean?, ssid: Int): Boolean {
        val base = centralBase.trimEnd('/')
        val body = JSONObject().put("username", username).put("password", password)
            .put("device", device)
        if (keys != null) body.put("rooms", JSONArray(keys))
        if (on != null) { body.put("", on); if (ssid > 0) body.put("ssid", ssid) }
        val req = Request.Builder().url("$base/api/watch")
            .post(RequestBody.create(JSON, body.toString())).build()
        // The result is the reply's flag. A non-JSON body, a missing flag or a network failure all
        // give false.
        return try { http.newCall(req).execute().use { JSONObject(it.body()?.string() ?: "").optBoolean("", false) } }
        catch (e: Exception) { false }
    }

    /** Sends the operator's room subscriptions to the central (`/api/subscribe`).
     *  Returns true on success. */
    fun saveSubscriptions(centralBase: String, username: String, password: String,
                          keys: List<String>, device: String = ""): Boolean {
        val base = centralBase.trimEnd('/')
        // keys becomes a JSON array, so an empty list is sent as an empty "rooms" array rather
        // than being left out.
        val obj = JSONObject().put("username", username).put("password", password).put("device", device)
            .put("rooms", JSONArray(keys))
        val req = Request.Builder().url("$base/api/subscribe")
            .post(RequestBody.create(JSON, obj.toString())).build()
        // As in postWatch, success is read from the reply body alone. Any exception or unparsable
        // reply gives false.
        return try { http.newCall(req).execute().use { JSONObject(it.body()?.string() ?: "").optBoolean("", false) } }
        catch (e: Exception) { false }
    }
}
