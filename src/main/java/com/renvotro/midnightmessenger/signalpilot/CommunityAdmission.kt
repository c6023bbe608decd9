package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONArray
import org.json.JSONObject

/**
 * What a newcomer is handed to join a community: the rules, the community's code if it has
 * one, and the list of banned account ids.
 */
class CommunityAdmission(
    val rules: CommunityRules,
    val code: String?,
    val banned: List<String> = emptyList(),
) {
    // Bounds on what may be carried.
    init {
        require(code == null || code.length in 1..32)
        require(banned.size <= MAX_BANNED)
    }

    /**
     * banned is left out when empty; fromJson reads a missing array as an empty list, so the round
     * trip holds.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("rules", rules.toJson())
        .putOpt("code", code)
        .apply { if (banned.isNotEmpty()) put("banned", JSONArray(banned)) }

    companion object {
        /** Upper bound on the number of [banned] entries. */
        const val MAX_BANNED = 300

        /** Null when the JSON is malformed or out of bounds. */
        fun fromJson(json: JSONObject): CommunityAdmission? = runCatching {
            // Any failed require, invalid account id or non-string entry makes the whole admission
            // null. An over-long code is cut to 32 characters, but more than MAX_BANNED entries
            // rejects the whole admission.
            CommunityAdmission(
                rules = CommunityRules.fromJson(json.optJSONObject("rules")),
                code = json.optString("code").takeIf { it.isNotEmpty() }?.take(32),
                banned = json.optJSONArray("banned")
                    ?.let { a -> require(a.length() <= MAX_BANNED)
                    (0 until a.length()).map { index -> AccountId.requireValid(a.getString(index)) } }
                    ?: emptyList(),
            )
        }.getOrNull()
    }
}
