package com.renvotro.midnightmessenger.calling

import com.renvotro.midnightmessenger.contacts.ContactBook
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Logic for the call history. */
object CallRecentsModel {
    /** Retention caps: oldest entries drop first. */
    const val MAX_CALLS = 200
    /**
     * markSuggested keeps only the newest this many keys, in insertion order.
     */
    const val MAX_SUGGESTED = 2000
    /** Offered auto-delete horizons; 0 = keep forever (default). */
    val AUTO_DELETE_DAYS = listOf(0, 7, 30)

    /**
     * New calls go first, so the list stays newest-first and take drops the oldest; while disabled
     * nothing is recorded.
     */
    fun add(state: CallRecentsState, call: RecentCall): CallRecentsState =
        if (!state.enabled) state else state.copy(calls = (listOf(call) + state.calls).take(MAX_CALLS))

    fun clear(state: CallRecentsState): CallRecentsState = state.copy(calls = emptyList())
    fun remove(state: CallRecentsState, id: String): CallRecentsState =
        state.copy(calls = state.calls.filterNot { it.id == id })

    /**
     * Drops entries tied to the given peer: by accountId, or by a number whose
     * last ten digits match one of [numbers] (keys shorter than four digits are ignored).
     */
    fun removeWith(
        state: CallRecentsState,
        accountId: String?,
        numbers: Collection<String>,
    ): CallRecentsState {
        // Keys shorter than four digits are dropped, so very short numbers never match a stored
        // call.
        val keys = numbers.map { it.digitsOf() }.filter { it.length >= 4 }.toSet()
        return state.copy(calls = state.calls.filterNot { call ->
            (accountId != null && call.accountId == accountId) ||
                (call.number != null && call.number.digitsOf() in keys)
        })
    }

    /** Whether removeWith would drop anything (to decide whether to offer). */
    fun hasWith(state: CallRecentsState, accountId: String?, numbers: Collection<String>): Boolean =
        removeWith(state, accountId, numbers).calls.size != state.calls.size

    /**
     * Punctuation and country prefixes fall away: "+1 (555) 010-2345" gives "5550102345", matching
     * "555-010-2345".
     */
    private fun String.digitsOf(): String = filter { it.isDigit() }.takeLast(10)

    /**
     * Any value outside the offered list falls back to 0, and the new horizon is applied right
     * away.
     */
    fun setAutoDelete(state: CallRecentsState, days: Int): CallRecentsState =
        prune(state.copy(autoDeleteDays = if (days in AUTO_DELETE_DAYS) days else 0), System.currentTimeMillis())

    /** Drop entries older than the configured horizon (0 = no pruning). */
    fun prune(state: CallRecentsState, now: Long): CallRecentsState =
        if (state.autoDeleteDays <= 0) state
        else {
            // 24L makes the product a Long, avoiding Int overflow; 30 days is 2,592,000,000 ms.
            val horizon = now - state.autoDeleteDays * 24L * 60 * 60 * 1000
            val kept = state.calls.filter { it.at >= horizon }
            // Returns the same instance when nothing is dropped.
            if (kept.size == state.calls.size) state else state.copy(calls = kept)
        }

    fun missed(calls: List<RecentCall>) = calls.filter { it.direction == RecentDirection.MISSED }
    fun privateOnly(calls: List<RecentCall>) = calls.filter { it.kind == RecentKind.PRIVATE }
    /**
     * Covers both CARRIER and HANDOFF.
     */
    fun phoneOnly(calls: List<RecentCall>) = calls.filter { it.kind != RecentKind.PRIVATE }

    /** Count of MISSED entries newer than the last-seen watermark. */
    fun missedSinceSeen(state: CallRecentsState): Int =
        state.calls.count { it.direction == RecentDirection.MISSED && it.at > state.seenAt }

    /** Mark everything up to `now` as seen; the watermark only moves forward. */
    fun markSeen(state: CallRecentsState, now: Long): CallRecentsState =
        state.copy(seenAt = maxOf(state.seenAt, now))

    /** Turning off stops recording and wipes the history. */
    fun setEnabled(state: CallRecentsState, on: Boolean): CallRecentsState =
        state.copy(enabled = on, calls = if (on) state.calls else emptyList())

    /** Suggestion key: contactLookup wins; else normalized number; null = unkeyable. */
    fun suggestionKey(contactLookup: String?, number: String?): String? = when {
        contactLookup != null -> "c:$contactLookup"
        number != null -> ContactBook.numberKey(number)?.let { "n:$it" }
        else -> null
    }

    fun shouldSuggest(state: CallRecentsState, key: String?): Boolean =
        key != null && !state.suggestOff && key !in state.suggested

    /**
     * Re-adding a present key keeps its old position, so it is not refreshed.
     */
    fun markSuggested(state: CallRecentsState, key: String): CallRecentsState =
        state.copy(suggested = (state.suggested + key).toList().takeLast(MAX_SUGGESTED).toSet())

    fun stopSuggesting(state: CallRecentsState): CallRecentsState = state.copy(suggestOff = true)

    /** "Encrypted video \u00b7 Incoming \u00b7 3 min" style summary of an entry. */
    fun describe(call: RecentCall): String {
        val kind = when (call.kind) {
            RecentKind.PRIVATE -> if (call.video) "Encrypted video" else "Encrypted voice"
            RecentKind.CARRIER -> "Phone call \u00b7 not encrypted"
            // Returns early, so a handoff entry never shows direction or duration.
            RecentKind.HANDOFF -> return "Phone call \u00b7 not encrypted \u00b7 Opened in your phone app"
        }
        val direction = when (call.direction) {
            RecentDirection.OUTGOING -> "Outgoing"
            RecentDirection.INCOMING -> "Incoming"
            RecentDirection.MISSED -> "Missed"
            RecentDirection.NO_ANSWER -> "No answer"
        }
        val dur = duration(call.seconds)
        // A zero-length call has no duration and ends at the direction.
        return listOfNotNull(kind, direction, dur).joinToString(" \u00b7 ")
    }

    /**
     * Examples: 45 gives "45 s", 150 gives "2 min", 3725 gives "1 h 2 min"; remainders are
     * truncated.
     */
    fun duration(seconds: Int): String? = when {
        seconds <= 0 -> null
        seconds < 60 -> "$seconds s"
        seconds < 3600 -> "${seconds / 60} min"
        else -> "${seconds / 3600} h ${(seconds % 3600) / 60} min"
    }

    /** Versioned JSON form of the state (unknown fields are ignored on read). */
    fun encode(state: CallRecentsState): String {
        // Only the newest MAX_CALLS entries are written.
        val calls = JSONArray(state.calls.take(MAX_CALLS).map { c ->
            JSONObject()
                .put("i", c.id).put("k", c.kind.name).put("d", c.direction.name)
                .put("t", c.at).put("x", c.seconds)
                .putOpt("n", c.number).putOpt("a", c.accountId).put("v", c.video)
        })
        return JSONObject()
            .put("v", 1)
            .put("on", state.enabled)
            .put("off", state.suggestOff)
            .put("sa", state.seenAt)
            .put("ad", state.autoDeleteDays)
            .put("s", JSONArray(state.suggested.toList()))
            .put("c", calls)
            .toString()
    }

    fun decode(text: String): CallRecentsState {
        val json = JSONObject(text)
        // A missing "v" throws JSONException; any other version throws IllegalArgumentException.
        require(json.getInt("v") == 1) // unknown schema
        // A missing or empty value is treated as null.
        fun getStr(obj: JSONObject, key: String): String? =
            obj.optString(key).takeIf { it.isNotEmpty() }

        val rawCalls = json.optJSONArray("c") ?: JSONArray()
        // The cap counts raw entries, so malformed ones are skipped, not replaced by later ones.
        val calls = (0 until minOf(rawCalls.length(), MAX_CALLS)).mapNotNull { i ->
            runCatching {
                val o = rawCalls.getJSONObject(i)
                RecentCall(
                    id = o.getString("i"),
                    kind = RecentKind.valueOf(o.getString("k")),
                    direction = RecentDirection.valueOf(o.getString("d")),
                    at = o.getLong("t"),
                    seconds = o.optInt("x").coerceIn(0, 7 * 24 * 3600), // 7 day cap
                    number = getStr(o, "n")?.take(64),
                    accountId = getStr(o, "a")?.take(128),
                    video = o.optBoolean("v"),
                )
            }.getOrNull()
        }
        val rawSuggested = json.optJSONArray("s")
        val suggested = if (rawSuggested != null)
            (0 until minOf(rawSuggested.length(), MAX_SUGGESTED))
                .mapNotNull { rawSuggested.optString(it).takeIf(String::isNotEmpty) }
                .toSet()
        else emptySet()
        // Without "sa", everything up to the newest call counts as seen, so the
        // stored backlog does not show up as unseen.
        val seenAt = if (json.has("sa")) json.optLong("sa") else (calls.maxOfOrNull { it.at } ?: 0L)
        // A missing or unoffered horizon reads as 0 (keep forever).
        val autoDelete = json.optInt("ad").takeIf { it in AUTO_DELETE_DAYS } ?: 0
        return CallRecentsState(
            calls = calls,
            enabled = json.optBoolean("on", true),
            suggested = suggested,
            suggestOff = json.optBoolean("off"),
            seenAt = seenAt,
            autoDeleteDays = autoDelete,
        )
    }

    /** Fresh random entry id. */
    fun newId(): String = UUID.randomUUID().toString()
}
