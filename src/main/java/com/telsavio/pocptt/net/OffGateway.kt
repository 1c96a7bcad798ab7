package com.telsavio.pocptt.net

import org.json.JSONArray
import org.json.JSONObject

/** A gateway reached without the central: its own URL and account ("name | url | user | pass"). */
data class OffGateway(val name: String, val url: String, val user: String, val pass: String) {
    companion object {
        /** The saved list; empty for "" (nothing saved) or JSON that does not parse. */
        fun listFromJson(json: String): List<OffGateway> = runCatching {
            val a = JSONArray(json)
            (0 until a.length()).map { a.getJSONObject(it) }.map {
                OffGateway(it.optString("name"), it.optString("url"), it.optString("user"), it.optString("pass"))
            }
        }.getOrDefault(emptyList())

        fun listToJson(list: List<OffGateway>): String = JSONArray(list.map {
            JSONObject().put("name", it.name).put("url", it.url).put("user", it.user).put("pass", it.pass)
        }).toString()
    }
}
