package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONArray
import org.json.JSONObject

/**
 * A poll carried in a message body that starts with [PollRef.PREFIX].
 * Each voter holds at most one vote; a newer vote replaces the older one.
 */
class PollRef(
    val question: String,
    val options: List<String>,
    /** Allow selecting more than one option. */
    val multi: Boolean,
    /** Voter -> chosen option indices. */
    val votes: Map<String, List<Int>> = emptyMap(),
    /** Voter -> epoch millis the vote was sent; a vote not newer than this is rejected. */
    val voteAt: Map<String, Long> = emptyMap(),
    /**
     * Set once the poll is closed: epoch millis of the close. Votes sent
     * after it are rejected.
     */
    val closedAt: Long? = null,
    /**
     * Scheduled end in epoch millis: votes sent at or after it are
     * rejected.
     */
    val closesAt: Long? = null
) {
    /** Whether the poll has been closed explicitly. */
    val closed: Boolean get() = closedAt != null

    /** Hard-closed or past the end instant: one predicate for both. */
    fun isClosedAt(now: Long): Boolean =
        closed || (closesAt != null && now >= closesAt)

    /** Votes per option, in option order. */
    fun counts(): List<Int> =
        options.indices.map { option ->
            votes.values.count { option in it }
        }

    /** Number of distinct voters. */
    fun voterCount(): Int = votes.values.count { it.isNotEmpty() }

    /** Who chose [index], in vote arrival order. */
    fun votersFor(index: Int): List<String> =
        votes.filterValues { index in it }.keys.toList()

    /** Share of voters per option, 0..1 (all zeros before anyone voted). */
    fun fractions(): List<Float> {
        // The denominator is voters, not votes, so in a multi-choice poll the shares can sum past
        // 1. For example, votes [0,1] and [0] give counts [2,1] and fractions [1.0,0.5]. Retracted
        // (empty) votes are not counted as voters.
        val voters = voterCount()
        return counts().map { if (voters == 0) 0f else it / voters.toFloat() }
    }

    /**
     * Whether a vote's indices are valid for this poll: distinct, in range,
     * and at most one unless [multi] is set.
     */
    fun accepts(choices: List<Int>): Boolean =
        choices.distinct().size == choices.size &&
            choices.all { it in options.indices } &&
            (multi || choices.size <= 1)

    /**
     * This poll with [voter]'s vote [choices] applied, replacing that
     * person's previous one. Empty [choices] retracts. Returns null for
     * invalid votes, votes sent after the poll closed, and votes not newer
     * than the voter's last one. [sentAt] is the vote's epoch millis.
     */
    fun vote(voter: String, choices: List<Int>, sentAt: Long): PollRef? {
        // A vote sent exactly at closedAt still counts, which matches close() dropping only votes
        // sent after it. The scheduled end on the next line is exclusive instead.
        if (closedAt != null && sentAt > closedAt) return null
        if (closesAt != null && sentAt >= closesAt) return null
        if (!accepts(choices)) return null
        val previous = voteAt[voter]
        // Equal timestamps are rejected too, so a redelivered copy of the same vote returns null
        // rather than re-applying it.
        if (previous != null && previous >= sentAt) return null
        // Choices are stored sorted, so the same selection in any order compares equal. A
        // retraction keeps the voter's key with an empty list.
        return PollRef(
            question, options, multi,
            votes + (voter to choices.sorted()), voteAt + (voter to sentAt),
            closedAt, closesAt
        )
    }

    /**
     * This poll closed at [at]: votes sent after [at] are dropped, earlier
     * votes stay. Returns null if it was already closed at or before [at].
     */
    fun close(at: Long): PollRef? {
        // Only an earlier close replaces an existing one, so the earliest close wins. Re-closing
        // later, or at the same instant, is a no-op.
        if (closedAt != null && closedAt <= at) return null
        // Removing the voter from both maps keeps votes and voteAt in step.
        val uncounted = voteAt.filterValues { it > at }.keys
        return PollRef(
            question, options, multi,
            votes - uncounted, voteAt - uncounted, at, closesAt
        )
    }

    /**
     * putOpt leaves out the close keys when they are null, and fromJson reads their presence as
     * "set".
     */
    internal fun toJson(): JSONObject {
        val option = JSONArray()
        options.forEach(option::put)
        val vote = JSONObject()
        votes.forEach { (voter, chosen) -> vote.put(voter, JSONArray(chosen)) }
        val recency = JSONObject()
        voteAt.forEach { (voter, at) -> recency.put(voter, at) }
        return JSONObject()
            .put("q", question)
            .put("o", option)
            .put("m", multi)
            .put("v", vote)
            .put("va", recency)
            .putOpt("c", closedAt)
            .putOpt("ca", closesAt)
    }

    companion object {
        /** Wire-body marker up to and including the separator space. */
        const val PREFIX = "\uD83D\uDCCA "
        /** Poll shape limits, checked by [isValid]. */
        const val MAX_QUESTION = 200
        const val MAX_OPTIONS = 10
        const val MAX_OPTION = 80
        const val MIN_OPTIONS = 2

        /** Duration presets in millis. */
        val DURATION_CHOICES = listOf<Long>(
            60L * 60 * 1000,                // 1 hour
            24L * 60 * 60 * 1000,           // 1 day
            7L * 24 * 60 * 60 * 1000        // 1 week
        )

        /** Farthest out a poll may close. */
        const val MAX_DURATION_MS = 30L * 24 * 60 * 60 * 1000 // 30 days

        /** Text for clients that can't show polls. */
        fun fallbackText(question: String): String =
            "${PREFIX}Poll: $question — update the app to vote"

        /**
         * Surrounding whitespace is rejected rather than trimmed. Duplicate options are rejected
         * because votes refer to options by index.
         */
        fun isValid(
            question: String,
            options: List<String>
        ): Boolean =
            question.isNotBlank() &&
                question == question.trim() &&
                question.length <= MAX_QUESTION &&
                options.size in MIN_OPTIONS..MAX_OPTIONS &&
                options.all {
                    // Each option must be non-blank, already trimmed, and at most MAX_OPTION
                    // characters.
                    it.isNotBlank() && it == it.trim() && it.length <= MAX_OPTION
                } &&
                options.distinct().size == options.size

        /**
         * A close time is acceptable only if it is after [sentAt] and no
         * more than [MAX_DURATION_MS] after it.
         */
        fun validCloseTime(sentAt: Long, closesAt: Long): Boolean =
            closesAt > sentAt && closesAt - sentAt <= MAX_DURATION_MS

        /** Returns null when the JSON can't be a valid poll body. */
        internal fun fromJson(j: JSONObject): PollRef? = runCatching {
            // Any missing key or wrong type throws here, and runCatching turns that into null for
            // the whole poll.
            val option = j.getJSONArray("o")
            val options = (0 until option.length()).map(option::getString)
            val question = j.getString("q")
            // Shape limits are checked before any votes are read.
            require(isValid(question, options))
            // A missing "m" reads as false, giving a single-choice poll.
            val multi = j.optBoolean("m")
            val vote = j.optJSONObject("v")
            val votes = buildMap {
                // A single malformed vote array throws and rejects the whole body, not just that
                // vote.
                vote?.keys()?.asSequence()?.forEach { voter ->
                    val chosen = vote.getJSONArray(voter)
                    put(voter, (0 until chosen.length()).map(chosen::getInt))
                }
            }
            val recency = j.optJSONObject("va")
            val voteAt = buildMap {
                recency?.keys()?.asSequence()?.forEach { voter ->
                    put(voter, recency.getLong(voter))
                }
            }
            // Drop votes naming options that don't exist.
            PollRef(
                question, options, multi,
                votes.filterValues { chosen -> chosen.all { it in options.indices } },
                voteAt,
                // Key presence decides whether a close time is set.
                if (j.has("c")) j.getLong("c") else null,
                if (j.has("ca")) j.getLong("ca") else null
            )
        }.getOrNull()
    }
}
