/*
 * Keeps the DMR repeater address book, talkgroup favourites and the chosen active profile in one
 * private SharedPreferences file, and decides whether the feature may run on this device and in
 * this region. Profiles and talkgroups are each stored as a JSON array string under their own key.
 * Every mutator reads the whole list, edits it in memory and writes the full array back. The
 * active profile is stored only as an id and resolved against the list on each read, while linkTg
 * turns a profile into the talkgroup to join.
 */
package com.telsavio.pocptt

import org.json.JSONArray
import org.json.JSONObject

/**
 * DMR Local repeater connector (address book + per-repeater profiles).
 *
 * Supported networks: BrandMeister, TGIF, XLX and a custom one. Profiles and
 * saved talkgroups are stored in plain SharedPreferences.
 */
object LocalDmr {

    // DMR only runs on a capable device.
    fun supported(ctx: android.content.Context): Boolean = deviceCapable(ctx)

    // Regions where the vocoder must not be used.
    private val VOCODER_BLOCKED = setOf("US")

    // Network country first, SIM country as a fallback; upper-case ISO code or "".
    fun vocoderRegion(ctx: android.content.Context): String {
        val tm = ctx.getSystemService(android.content.Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
        // Each lookup is wrapped so that any throwable, or a missing TelephonyManager, becomes an
        // empty string instead of failing the check.
        val net = try { tm?.networkCountryIso } catch (_: Throwable) { null }.orEmpty()
        val sim = try { tm?.simCountryIso } catch (_: Throwable) { null }.orEmpty()
        // A blank network country falls back to the SIM country. If both are blank the result is
        // "", which is not in the blocked set.
        return net.ifBlank { sim }.uppercase()
    }

    /**
     * An unknown region ("") therefore counts as allowed.
     */
    fun vocoderAllowed(ctx: android.content.Context): Boolean = vocoderRegion(ctx) !in VOCODER_BLOCKED

    // Cheap device-capability check (ARM ABI + ≥4 cores + ≥2 GiB RAM) —
    // excludes weak/old devices.
    fun deviceCapable(ctx: android.content.Context): Boolean {
        // Passes if any listed ABI starts with "arm", e.g. arm64-v8a or armeabi-v7a.
        val arm = android.os.Build.SUPPORTED_ABIS.any { it.startsWith("arm") }
        if (!arm) return false
        if (Runtime.getRuntime().availableProcessors() < 4) return false
        val am = ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val mi = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // 2_147_483_648 is 2^31 bytes, exactly 2 GiB, and the comparison is inclusive.
        return mi.totalMem >= 2_147_483_648L
    }

    // A saved talkgroup the user can pick as active.
    data class Tg(val tg: String, val label: String)

    private const val KEY_PROFILES = "ldmr_profiles"
    private const val KEY_ACTIVE = "ldmr_active"
    private const val KEY_TGS = "ldmr_tgs"

    /**
     * An empty defHost means the user must supply a host for that network.
     */
    enum class Net(val label: String, val defHost: String, val defPort: Int) {
        BM("BrandMeister", "5021.master.brandmeister.network", 62031),
        TGIF("TGIF", "tgif.network", 62031),
        XLX("XLX reflector", "", 62030),
        CUSTOM("กำหนดเอง", "", 62031);

        companion object {
            /**
             * Null, empty or unrecognised stored names all load as BM instead of throwing.
             */
            fun of(s: String?) = values().firstOrNull { it.name == s } ?: BM
        }
    }

    /**
     * The id is the key used by upsert, remove and the active lookup. The other fields are mutable
     * so an edited copy can be passed back to upsert.
     */
    data class Profile(
        val id: String,
        var name: String,
        var net: Net,
        var host: String,
        var port: Int,
        var dmrId: String,
        var password: String,
        var defaultTg: String,
        var module: String = "",   // XLX reflector module A..Z
        var callsign: String = ""
    )

    // For an XLX-type profile with a blank defaultTg the TG is derived from the
    // module: module A → 4001, B → 4002, … Other networks use defaultTg.
    fun linkTg(p: Profile): String {
        if (p.net != Net.XLX) return p.defaultTg
        if (p.defaultTg.isNotBlank()) return p.defaultTg   // explicit TG always wins
        /**
         * Only the first character after trimming counts: " c7" gives 'C', which maps to 4003. A
         * blank module returns "".
         */
        val m = p.module.trim().uppercase().firstOrNull() ?: return ""
        /**
         * A non-letter such as '1' yields no talkgroup.
         */
        if (m !in 'A'..'Z') return ""
        /**
         * 'Z' gives 4000 + 26 = 4026.
         */
        return (4000 + (m - 'A' + 1)).toString()
    }

    // Saved talkgroup favourites.
    fun tgs(ctx: android.content.Context): MutableList<Tg> {
        val out = mutableListOf<Tg>()
        val raw = sp(ctx).getString(KEY_TGS, null) ?: return out
        // The list is filled as it parses, so a malformed entry keeps the entries read before it
        // and drops the rest.
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                // Missing fields become "" through optString.
                out.add(Tg(it.optString("tg"), it.optString("label")))
            }
        } catch (_: Throwable) {}
        return out
    }
    fun saveTgs(ctx: android.content.Context, list: List<Tg>) {
        val a = JSONArray()
        for (t in list) a.put(JSONObject().apply { put("tg", t.tg); put("label", t.label) })
        sp(ctx).edit().putString(KEY_TGS, a.toString()).apply()
    }
    fun addTg(ctx: android.content.Context, tg: String, label: String) {
        // The tg value is the key: an existing entry keeps its position and only its label
        // changes, while a new one is appended.
        val l = tgs(ctx); val i = l.indexOfFirst { it.tg == tg }
        if (i >= 0) l[i] = Tg(tg, label) else l.add(Tg(tg, label))
        saveTgs(ctx, l)
    }
    fun removeTg(ctx: android.content.Context, tg: String) {
        saveTgs(ctx, tgs(ctx).filterNot { it.tg == tg })
    }

    private fun sp(ctx: android.content.Context) =
        ctx.getSharedPreferences("pocptt", android.content.Context.MODE_PRIVATE)

    // ── address book ───────────────────────────────────────────────────────
    fun profiles(ctx: android.content.Context): MutableList<Profile> {
        val out = mutableListOf<Profile>()
        val raw = sp(ctx).getString(KEY_PROFILES, null) ?: return out
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                out.add(Profile(
                    id = o.optString("id"), name = o.optString("name"),
                    net = Net.of(o.optString("net")),
                    host = o.optString("host"), port = o.optInt("port", 62031),
                    dmrId = o.optString("dmrId"), password = o.optString("password"),
                    defaultTg = o.optString("defaultTg"),
                    module = o.optString("module"),
                    callsign = o.optString("callsign")
                ))
            }
        } catch (_: Throwable) {}
        return out
    }

    fun saveProfiles(ctx: android.content.Context, list: List<Profile>) {
        val a = JSONArray()
        for (p in list) a.put(JSONObject().apply {
            put("id", p.id); put("name", p.name); put("net", p.net.name)
            put("host", p.host); put("port", p.port); put("dmrId", p.dmrId)
            put("password", p.password); put("defaultTg", p.defaultTg)
            put("module", p.module); put("callsign", p.callsign)
        })
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so an immediate profiles() call sees the new list.
        sp(ctx).edit().putString(KEY_PROFILES, a.toString()).apply()
    }

    fun upsert(ctx: android.content.Context, p: Profile) {
        val l = profiles(ctx); val i = l.indexOfFirst { it.id == p.id }
        if (i >= 0) l[i] = p else l.add(p)
        saveProfiles(ctx, l)
        // The first profile saved while no profile is active becomes active automatically.
        if (activeId(ctx).isBlank()) setActive(ctx, p.id)
    }

    fun remove(ctx: android.content.Context, id: String) {
        saveProfiles(ctx, profiles(ctx).filterNot { it.id == id })
        // Rereads the list after removal, so the new active profile is the first one remaining, or
        // "" when none remain.
        if (activeId(ctx) == id) setActive(ctx, profiles(ctx).firstOrNull()?.id ?: "")
    }

    fun activeId(ctx: android.content.Context) = sp(ctx).getString(KEY_ACTIVE, "") ?: ""
    fun setActive(ctx: android.content.Context, id: String) =
        sp(ctx).edit().putString(KEY_ACTIVE, id).apply()
    /**
     * Returns null when no id is set or the stored id no longer matches any profile.
     */
    fun active(ctx: android.content.Context): Profile? = profiles(ctx).firstOrNull { it.id == activeId(ctx) }

    /**
     * The millisecond timestamp is written in base 36, e.g. 1000 ms gives "prs".
     */
    fun newId() = "p" + System.currentTimeMillis().toString(36)
}
