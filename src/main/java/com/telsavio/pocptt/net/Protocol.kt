package com.telsavio.pocptt.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gateway wire format. Text frames are JSON objects whose "t" names the message; the replies are
 * parsed in [GatewayClient.handle] and the names and fields here mirror them.
 *
 * Binary frames carry one 20 ms audio frame each:
 * `[0] 0x01 | [1] flags (bit 0 = watched-room audio) | [2..3] seq, u16 big-endian | [4..] payload`.
 * A pcm16 payload is 320 samples of 16 kHz mono, little-endian. Seq 0 means "not counted" (the
 * receiver turns its loss statistics off), so senders skip it when the counter wraps.
 */
object Protocol {
    private const val AUDIO_MAGIC = 0x01
    private const val FLAG_WATCH = 0x01
    private const val HEADER = 4

    /** Device facts sent in the hello. */
    data class DevInfo(val brand: String, val model: String, val sdk: Int, val version: String) {
        fun toJson(): JSONObject = JSONObject().put("brand", brand).put("model", model)
            .put("sdk", sdk).put("version", version)
    }

    private fun msg(t: String) = JSONObject().put("t", t)

    private fun helloBody(o: JSONObject, codec: String, vc: Int, vn: String, cams: List<String>,
                          devId: String, dev: DevInfo?, ssid: Int, aprsSsid: Int,
                          aprsSymbol: String, showsImages: Boolean): String =
        o.put("codec", codec).put("vc", vc).put("vn", vn).put("cams", JSONArray(cams))
            .put("dev_id", devId).put("dev", dev?.toJson()).put("ssid", ssid)
            .put("aprs_ssid", aprsSsid).put("aprs_symbol", aprsSymbol)
            .put("shows_images", showsImages).toString()

    /** Login with user and password; answered by "welcome", or close 4401 on bad credentials. */
    fun hello(user: String, pass: String, codec: String, vc: Int, vn: String, cams: List<String>,
              devId: String, dev: DevInfo?, ssid: Int, aprsSsid: Int, aprsSymbol: String,
              showsImages: Boolean): String =
        helloBody(msg("hello").put("user", user).put("pass", pass),
            codec, vc, vn, cams, devId, dev, ssid, aprsSsid, aprsSymbol, showsImages)

    /** Login with the central's join ticket instead of a password. */
    fun helloFtoken(ftoken: String, codec: String, vc: Int, vn: String, cams: List<String>,
                    devId: String, dev: DevInfo?, ssid: Int, aprsSsid: Int, aprsSymbol: String,
                    showsImages: Boolean): String =
        helloBody(msg("hello").put("ftoken", ftoken),
            codec, vc, vn, cams, devId, dev, ssid, aprsSsid, aprsSymbol, showsImages)

    fun ping(): String = msg("ping").toString()

    fun join(channel: String): String = msg("join").put("channel", channel).toString()

    fun leave(): String = msg("leave").toString()

    fun watch(rooms: List<String>, on: Boolean): String =
        msg("watch").put("rooms", JSONArray(rooms)).put("on", on).toString()

    fun ptt(start: Boolean): String = msg("ptt").put("state", if (start) "start" else "stop").toString()

    fun gps(point: JSONObject, qid: Int): String = msg("gps").put("point", point).put("qid", qid).toString()

    fun gpsBatch(points: List<JSONObject>, qid: Int): String =
        msg("gpsbatch").put("points", JSONArray(points)).put("qid", qid).toString()

    fun gpsStat(stat: String, lat: Double?, lon: Double?, fixAgeMs: Long?, dbg: String?): String =
        msg("gpsstat").put("stat", stat).put("lat", lat).put("lon", lon).put("age_ms", fixAgeMs)
            .put("dbg", dbg).toString()

    fun rfLink(on: Boolean, freq: String): String = msg("rflink").put("on", on).put("freq", freq).toString()

    fun pc(action: String, to: String = ""): String = msg("pc").put("action", action).put("to", to).toString()

    fun pcCam(on: Boolean): String = msg("pc").put("action", "cam").put("on", on).toString()

    fun batt(pct: Int, charging: Boolean, low: Boolean): String =
        msg("batt").put("pct", pct).put("charging", charging).put("low", low).toString()

    fun sos(lat: Double?, lon: Double?): String =
        msg("sos").put("state", "start").put("lat", lat).put("lon", lon).toString()

    fun sosCancel(): String = msg("sos").put("state", "cancel").toString()

    fun photo(dataB64: String, rot: Int, lat: Double?, lon: Double?, toRoom: Boolean): String =
        msg("photo").put("data", dataB64).put("rot", rot).put("lat", lat).put("lon", lon)
            .put("to_room", toRoom).toString()

    fun camOffer(on: Boolean, cam: String?): String =
        msg("cam").put("action", "offer").put("on", on).put("cam", cam).toString()

    fun camError(why: String): String = msg("cam").put("action", "error").put("why", why).toString()

    fun history(): String = msg("history").toString()

    fun setAnnounce(recId: Int): String = msg("announce").put("action", "set").put("id", recId).toString()

    fun clearAnnounce(): String = msg("announce").put("action", "clear").toString()

    /** The same keys the gateway's "config" push carries. */
    fun setConfig(gpsMode: String, gpsInterval: Int, micGain: Int, watchGain: Int, tot: Int,
                  posPublic: Boolean): String =
        msg("config").put("gps_mode", gpsMode).put("gps_interval", gpsInterval)
            .put("mic_gain", micGain).put("watch_gain", watchGain).put("tot", tot)
            .put("pos_public", posPublic).toString()

    /** One audio frame of the joined room. */
    fun encodeAudio(seq: Int, payload: ByteArray): ByteArray = frame(seq, payload, watch = false)

    /** The frame layout above; the gateway sets [watch] when it relays to a room's watchers. */
    fun frame(seq: Int, payload: ByteArray, watch: Boolean): ByteArray {
        val b = ByteArray(HEADER + payload.size)
        b[0] = AUDIO_MAGIC.toByte()
        b[1] = (if (watch) FLAG_WATCH else 0).toByte()
        b[2] = (seq shr 8).toByte(); b[3] = seq.toByte()
        System.arraycopy(payload, 0, b, HEADER, payload.size)
        return b
    }

    /** The payload, or null when [b] is not an audio frame. */
    fun decodeAudio(b: ByteArray): ByteArray? =
        if (b.size <= HEADER || b[0].toInt() != AUDIO_MAGIC) null else b.copyOfRange(HEADER, b.size)

    fun isWatchAudio(b: ByteArray): Boolean = b.size > 1 && (b[1].toInt() and FLAG_WATCH) != 0

    fun audioSeq(b: ByteArray): Int =
        if (b.size < HEADER) 0 else ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
}
