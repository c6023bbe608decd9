/*
 * Turns directory JSON into validated DirectoryCommunity lists, a page of results or handle
 * suggestions. Entry points locate an array, bare or under keys tried in order, then list()
 * inspects at most MAX_RESULTS entries, builds each through community() and drops invalid or
 * duplicate ones. defaults() also marks every entry official and sorts it by order.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.CommunityPublicProfile
import org.json.JSONArray
import org.json.JSONObject

object CommunityDirectoryParser {
    private val ID = Regex("^[0-9a-f-]{36}$")
    private val HANDLE = Regex("^[a-z0-9._]{3,32}$")

    const val MAX_RESULTS = 100

    /**
     * Returns null when id, handle or name fails its check, so the entry is skipped; the handle is
     * lowercased before matching.
     */
    fun community(json: JSONObject?): DirectoryCommunity? {
        if (json == null) return null
        val id = json.optString("id")
        if (!ID.matches(id)) return null
        val handle = json.optString("handle").lowercase()
        if (!HANDLE.matches(handle)) return null
        val name = json.optString("name").trim()
        if (name.isEmpty()) return null
        val description = json.optString("description").trim().take(500)
        // A missing order sorts last.
        val order = if (json.has("order")) {json.optInt("order", Int.MAX_VALUE)} else {Int.MAX_VALUE}
        val rawCategory = json.optString("category").trim()
        // Empty text and the literal "null" both mean no value, as for ageGate.
        val category = rawCategory.takeIf {it.isNotEmpty() && it != "null"}?.take(40)
        val ageGate = json.optString("ageGate").trim().takeIf {it.isNotEmpty() && it != "null"}?.take(8)
        val rawAi = json.opt("aiHost")
        // True for true, a non-blank string or a non-empty object.
        val hasAiHost = when (rawAi) {
            is Boolean -> rawAi
            is String -> rawAi.isNotBlank() && rawAi != "null"
            is JSONObject -> rawAi.length() > 0
            else -> false
        }
        val aiHostUsername = (json.opt("aiHost") as? JSONObject)
            ?.optString("username")
            ?.trim()
            ?.lowercase()
            ?.takeIf {HANDLE.matches(it)}
        return DirectoryCommunity(
            id,
            handle,
            name.take(64),
            description,
            json.optBoolean("official", false),
            order,
            category,
            ageGate,
            hasAiHost, aiHostUsername,
            CommunityPublicProfile.fromJson(json.optJSONObject("profile")),
        )
    }

    /**
     * Throws unless body is a JSON array or object; otherwise returns the first listed key holding
     * an array, else null.
     */
    private fun array(body: String, vararg keys: String): JSONArray? {
        val trimmed = body.trim()
        if (trimmed.startsWith("[")) {return JSONArray(trimmed)}
        val root = JSONObject(trimmed)
        keys.forEach { key ->
            root.optJSONArray(key)?.let {return it}
        }
        return null
    }

    private fun list(array: JSONArray?): List<DirectoryCommunity> {
        if (array == null) return emptyList()
        val seen = HashSet<String>()
        // The cap counts raw entries, so invalid ones still use up slots; a later entry repeating
        // an earlier id or handle is dropped.
        return (0 until array.length().coerceAtMost(MAX_RESULTS))
            .mapNotNull {community(array.optJSONObject(it))}
            .filter {seen.add(it.id) && seen.add("@" + it.handle)}
    }

    fun defaults(text: String): List<DirectoryCommunity> =
        list(array(text, "communities", "defaults" , "results"))
            .map {it.copy(official = true)}
            .sortedBy {it.order}


    /**
     * A bare array gives the requested page with more false; an object prefers results and falls
     * back to requested for page.
     */
    fun page(text: String, requested: Int): DirectoryPage {
        val trimmed = text.trim()
        if (trimmed.startsWith("[")) {
            return DirectoryPage(list(JSONArray(trimmed)), requested, false)
        }
        val root = JSONObject(trimmed)
        val array = root.optJSONArray("results") ?: root.optJSONArray("communities")
        return DirectoryPage(
            list(array),
            root.optInt("page", requested),
            root.optBoolean("more", false),
        )
    }

    fun suggest(text: String): List<String> {
        val array = array(text, "handles", "suggestions", "communities") ?: return emptyList()
        // Entries may be strings or objects with a handle, so "@Foo " becomes "foo".
        return (0 until array.length().coerceAtMost(MAX_RESULTS)).mapNotNull { index ->
            val raw = array.opt(index) as? String ?: (array.opt(index) as? JSONObject)?.optString("handle")
            raw?.trim()?.removePrefix("@")?.lowercase()
        }.filter(HANDLE::matches).distinct()
    }

    fun adminList(text: String): List<DirectoryCommunity> =
        list(array(text, "communities", "listings", "results"))
}
