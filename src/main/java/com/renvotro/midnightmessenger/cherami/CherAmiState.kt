package com.renvotro.midnightmessenger.cherami

import org.json.JSONArray
import org.json.JSONObject

/** Everything the feature remembers. */
data class CherAmiState(
    val title: String = CherAmiTitle.DEAR_FRIEND.wire,
    val chattiness: String = CherAmiChattiness.BALANCED.wire,
    val checkIns: Boolean = false,
    val lookups: Boolean = true,
    /** Whether Cher Ami is hidden. */
    val hidden: Boolean = false,
    /** Remembered facts; at most 50 are kept. */
    val facts: List<CherAmiFact> = emptyList(),
    /** Your private DM with Cher Ami; the newest 200 turns are kept. */
    val turns: List<CherAmiTurn> = emptyList(),
    val lastCheckIn: Long? = null,
    /** Key to the time Cher Ami last nudged about it. */
    val nudged: Map<String, Long> = emptyMap(),
    /** How dry Cher Ami's remarks get. */
    val humour: String = "little",
    /** Whether Cher Ami plays along; on by default. */
    val playAlong: Boolean = true,
    /** Whether milestones are shown. */
    val showMilestones: Boolean = true,
    /** Whether learning is paused. */
    val pauseLearning: Boolean = false,
    /** Whether [memoryJson] carries facts and topics. */
    val backupMemory: Boolean = true,
    /** Topics to steer away from; at most 30 are kept. */
    val avoid: List<CherAmiFact> = emptyList(),
    /** Liked topics; at most 30 are kept. */
    val likes: List<CherAmiFact> = emptyList(),
    /** Helpful count; never negative after loading. */
    val helpful: Int = 0,
    /** Unset until chosen; left out of the JSON while null. */
    val confidentialAi: Boolean? = null,
    /** The last place, with the time it was noted. */
    val lastPlace: CherAmiFact? = null,
    /** Whether the confidential-AI question has been put to the person. */
    val consentRequested: Boolean = false,
    /** Whether the guide's paired reflection has been seen. */
    val seenPairedReflection: Boolean = false,
) {
    /** The last place's text only while it is at most 12 hours old. */
    fun lastPlaceAt(now: Long): String? =
        lastPlace?.takeIf { it.at >= now - 43_200_000L }?.text

    /**
     * The full local record: unlike memoryJson it carries turns, nudged, helpful and lastPlace.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("v", 1)
        .put("title", title)
        .put("chattiness", chattiness)
        .put("checkIns", checkIns)
        .put("lookups", lookups)
        .put("hidden", hidden)
        .put("lastCheckIn", lastCheckIn ?: JSONObject.NULL)
        .put("facts", factsJson(facts))
        .put(
            "turns",
            JSONArray(
                turns.map {
                    JSONObject().put("mine", it.mine).put("text", it.text).put("at", it.at)
                        .apply {
                            it.source?.let { source -> put("source", source) }
                            it.kind?.let { kind -> put("kind", kind) }
                        }
                },
            ),
        )
        .put("nudged", JSONObject(nudged))
        .put("humour", humour)
        .put("playAlong", playAlong)
        .put("showMilestones", showMilestones)
        .put("pauseLearning", pauseLearning)
        .put("backupMemory", backupMemory)
        .put("helpful", helpful)
        .put("avoid", factsJson(avoid))
        .put("likes", factsJson(likes))
        .put("consentRequested", consentRequested)
        .put("seenPairedReflection", seenPairedReflection)
        .apply {
            // Left out while null, so a reload keeps confidentialAi unset.
            confidentialAi?.let { put("confidentialAi", it) }
            lastPlace?.let {
                put("lastPlace", JSONObject().put("text", it.text).put("at", it.at))
            }
        }

    /** Settings and, if [backupMemory] allows, facts and topics; never the private DM transcript. */
    fun memoryJson(): JSONObject {
        // With backup off the three arrays are still written, but empty, so a reader always finds
        // the keys.
        val portable = backupMemory
        return JSONObject()
            .put("v", 1)
            .put("title", title)
            .put("chattiness", chattiness)
            .put("checkIns", checkIns)
            .put("lookups", lookups)
            .put("hidden", hidden)
            .put("humour", humour)
            .put("playAlong", playAlong)
            .put("showMilestones", showMilestones)
            .put("pauseLearning", pauseLearning)
            .put("backupMemory", backupMemory)
            .apply { confidentialAi?.let { put("confidentialAi", it) } }
            .put("facts", factsJson(if (portable) facts else emptyList()))
            .put("avoid", factsJson(if (portable) avoid else emptyList()))
            .put("likes", factsJson(if (portable) likes else emptyList()))
    }

    private fun factsJson(items: List<CherAmiFact>) = JSONArray(
        items.map { JSONObject().put("text", it.text).put("at", it.at) },
    )

    /**
     * Import only Cher Ami-owned memory. Unknown/corrupt data is ignored, private turns survive,
     * and against a still-empty relationship the owner's setup choices are also restored.
     */
    fun withMemory(memory: JSONObject): CherAmiState {
        // Any parse failure in fromJson yields null, so corrupt or foreign input returns this
        // state unchanged rather than a partial import.
        val incoming = fromJson(memory.toString()) ?: return this
        val imported = incoming.facts
            .filterNot { CherAmiRules.refusesToRemember(it.text) }
        // A turn, fact, or check-in means this target is no longer a blank state.
        val freshTarget = turns.isEmpty() && facts.isEmpty() && lastCheckIn == null
        // Current facts come first, so on a case-insensitive text clash distinctBy keeps the
        // existing entry; the result is newest first and capped at 50.
        val merged = (facts + imported)
            .distinctBy { it.text.lowercase() }
            .sortedByDescending { it.at }
            .take(50)
        // Same merge rule as facts, capped at 30; restored topics do not pass through
        // refusesToRemember.
        val mergedTopics: (List<CherAmiFact>, List<CherAmiFact>) -> List<CherAmiFact> =
            { current, restored ->
                (current + restored)
                    .distinctBy { it.text.lowercase() }
                    .sortedByDescending { it.at }
                    .take(30)
            }
        // Turns, nudged, helpful, lastPlace and lastCheckIn always come from this state, never
        // from the import.
        val next = copy(
            facts = merged,
            avoid = mergedTopics(avoid, incoming.avoid),
            likes = mergedTopics(likes, incoming.likes),
        )
        // freshTarget was taken before merging, so settings are restored only when this state had
        // no turns, facts or check-in; otherwise only facts and topics change.
        return if (!freshTarget) next else next.copy(
            title = incoming.title,
            chattiness = incoming.chattiness,
            checkIns = incoming.checkIns,
            lookups = incoming.lookups,
            hidden = incoming.hidden,
            humour = incoming.humour,
            playAlong = incoming.playAlong,
            showMilestones = incoming.showMilestones,
            pauseLearning = incoming.pauseLearning,
            backupMemory = incoming.backupMemory,
            confidentialAi = incoming.confidentialAi,
        )
    }

    /**
     * Text is cut to 4000 characters, then the oldest turns are dropped; with 200 stored, adding
     * one drops the first.
     */
    fun withTurn(turn: CherAmiTurn) =
        copy(turns = (turns + turn.copy(text = turn.text.take(4000))).takeLast(200))

    companion object {
        // A missing "text" on a fact, or a missing "mine" or "text" on a turn, throws and makes
        // the whole load return null.
        fun fromJson(text: String): CherAmiState? = runCatching {
            val obj = JSONObject(text)
            CherAmiState(
                title = CherAmiTitle.of(obj.optString("title")).wire,
                chattiness = CherAmiChattiness.of(obj.optString("chattiness")).wire,
                checkIns = obj.optBoolean("checkIns", false),
                lookups = obj.optBoolean("lookups", true),
                hidden = obj.optBoolean("hidden", false),
                facts = (obj.optJSONArray("facts")?.let { arr ->
                    (0 until arr.length()).map { arr.getJSONObject(it) }
                        .map { CherAmiFact(it.getString("text").take(200), it.optLong("at")) }
                } ?: emptyList()).take(50),
                // Keep the newest 200 turns, like withTurn does.
                turns = (obj.optJSONArray("turns")?.let { arr ->
                    (0 until arr.length()).map { arr.getJSONObject(it) }
                        .map {
                            CherAmiTurn(
                                it.getBoolean("mine"),
                                it.getString("text"),
                                it.optLong("at"),
                                it.optString("source").ifEmpty { null },
                                it.optString("kind").ifEmpty { null },
                            )
                        }
                } ?: emptyList()).takeLast(200),
                lastCheckIn = if (obj.isNull("lastCheckIn")) null else obj.optLong("lastCheckIn"),
                nudged = obj.optJSONObject("nudged")?.let { m ->
                    m.keys().asSequence().associateWith { m.optLong(it) }
                } ?: emptyMap(),
                humour = CherAmiPersonality.humour(obj.optString("humour").ifEmpty { null }),
                // Defaults on when missing.
                playAlong = obj.optBoolean("playAlong", true),
                showMilestones = obj.optBoolean("showMilestones", true),
                pauseLearning = obj.optBoolean("pauseLearning", false),
                backupMemory = obj.optBoolean("backupMemory", true),
                avoid = obj.topics("avoid"),
                likes = obj.topics("likes"),
                helpful = obj.optInt("helpful", 0).coerceAtLeast(0),
                confidentialAi = obj.opt("confidentialAi") as? Boolean,
                lastPlace = obj.optJSONObject("lastPlace")
                    ?.let { o ->
                        o.optString("text").take(100).takeIf { it.isNotBlank() }
                            ?.let { CherAmiFact(it, o.optLong("at")) }
                    },
                consentRequested = obj.optBoolean("consentRequested", false),
                seenPairedReflection = obj.optBoolean("seenPairedReflection", false),
            )
        }.getOrNull()

        // Non-object entries and blank texts are skipped rather than failing the load; texts are
        // cut to 60 characters and the first 30 in file order are kept.
        private fun JSONObject.topics(key: String): List<CherAmiFact> = optJSONArray(key)
            ?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .mapNotNull { entry ->
                        entry.optString("text").take(60).takeIf { it.isNotBlank() }
                            ?.let { CherAmiFact(it, entry.optLong("at")) }
                    }
            }
            ?.take(30)
            ?: emptyList()
    }
}
