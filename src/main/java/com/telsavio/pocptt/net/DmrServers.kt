/*
 * Reads a JSON document cached in the app's private preferences and turns its arrays into typed
 * lists of masters and reflectors. refreshIfStale downloads a fresh copy on a background thread
 * when the stored copy is missing, unparseable or a day old. The list readers never fetch, so they
 * return empty lists until a valid copy has been stored.
 */
package com.telsavio.pocptt.net

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * DMR server list (BrandMeister and TGIF masters, XLX reflectors),
 * fetched from a JSON file once a day and cached in SharedPreferences.
 */
object DmrServers {
    private const val LIST_URL = "https://servers.example/dmr-servers.json"
    private const val KEY = "dmr_servers_json"
    private const val KEY_AT = "dmr_servers_at"

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("pocptt", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored or the stored text does not parse, and every reader then
     * yields an empty result.
     */
    private fun cached(ctx: Context): JSONObject? {
        val j = sp(ctx).getString(KEY, "") ?: ""
        if (j.isBlank()) return null
        return try { JSONObject(j) } catch (e: Throwable) { null }
    }

    /** Fetch (best-effort, in the background) if the cache is missing
     *  or older than a day. */
    fun refreshIfStale(ctx: Context) {
        val ageMs = System.currentTimeMillis() - sp(ctx).getLong(KEY_AT, 0)
        // A missing timestamp reads as 0, so the age is huge and a fetch starts; a copy saved 25
        // hours ago gives 90,000,000 ms, past the 86,400,000 ms cutoff.
        if (ageMs < 24 * 3_600_000L && cached(ctx) != null) return
        // The call returns at once, and nothing stops several threads from starting before one
        // finishes.
        Thread {
            try {
                val conn = URL(LIST_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 6000; conn.readTimeout = 6000
                val txt = conn.inputStream.bufferedReader().use { it.readText() }
                // Parsing before saving makes malformed text throw into the catch, leaving the
                // previous copy and timestamp untouched.
                JSONObject(txt) // validate
                sp(ctx).edit().putString(KEY, txt)
                    .putLong(KEY_AT, System.currentTimeMillis()).apply()
            } catch (e: Throwable) { /* keep cached copy */ }
        }.start()
    }

    data class Master(val label: String, val host: String, val port: Int)
    data class Module(val letter: String, val tg: String, val name: String)
    data class Reflector(val name: String, val host: String, val port: Int,
                         val keeper: String, val modules: List<Module>)

    fun masters(ctx: Context): List<Master> {
        val a = cached(ctx)?.optJSONArray("bm") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Missing keys become empty strings and a missing port becomes 62031.
            Master(o.optString("label"), o.optString("host"), o.optInt("port", 62031))
        }
    }

    fun tgif(ctx: Context): List<Master> {
        val a = cached(ctx)?.optJSONArray("tgif") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Master(o.optString("label"), o.optString("host"), o.optInt("port", 62031))
        }
    }

    fun reflectors(ctx: Context): List<Reflector> {
        val a = cached(ctx)?.optJSONArray("xlx") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // A reflector without a modules array gets an empty module list.
            val mods = o.optJSONArray("modules")?.let { m ->
                (0 until m.length()).map { i ->
                    val mo = m.getJSONObject(i)
                    Module(mo.optString("m"), mo.optString("tg"), mo.optString("name"))
                }
            } ?: emptyList()
            Reflector(o.optString("name"), o.optString("host"),
                o.optInt("port", 62030), o.optString("keeper"), mods)
        }
    }

    /**
     * Empty when no copy is cached or the document lacks an asof field.
     */
    fun asOf(ctx: Context): String = cached(ctx)?.optString("asof").orEmpty()
}
