/*
 * Scores people by recency-decayed, kind-weighted call and message activity and returns the top
 * keys. Activity is walked newest first, skipping blank keys, excluded keys, entries older than 90
 * days and messages beyond each key's 40 newest. Scores, message counts and latest times build up
 * in per-call maps. Keys scoring at least 1.0 are then sorted by score, latest time and key.
 */
package com.renvotro.midnightmessenger.contacts

import kotlin.math.pow

internal object FrequentPeople {
    private const val DAY = 24 * 60 * 60 * 1000L
    const val MAX_AGE_DAYS = 90L
    const val HALF_LIFE_DAYS = 14.0
    const val LIMIT = 8
    const val MIN_SCORE = 1.0
    const val MAX_MESSAGES_PER_PERSON = 40

    class Activity(val key: String, val at: Long, val kind: Kind) {
        override fun toString() = "Activity(redacted)"
    }

    enum class Kind(val weight: Double) {
        CALL_CONNECTED(3.0),
        CALL_UNANSWERED(1.5),
        CALL_MISSED(1.0),
        MESSAGE_SENT(1.0),
        MESSAGE_RECEIVED(0.6),
    }

    fun rank(
        activity: List<Activity>,
        now: Long,
        exclude: Set<String> = emptySet(),
        limit: Int = LIMIT,
    ): List<String> {
        val messageCounts = HashMap<String, Int>()
        val scores = HashMap<String, Double>()
        val lastSeen = HashMap<String, Long>()
        activity
            .sortedByDescending { it.at }
            .forEach { entry ->
                if (entry.key.isBlank() || entry.key in exclude) return@forEach
                // Future timestamps clamp to age zero and get full weight.
                val age = (now - entry.at).coerceAtLeast(0L)
                if (age > MAX_AGE_DAYS * DAY) return@forEach
                if (entry.kind == Kind.MESSAGE_SENT || entry.kind == Kind.MESSAGE_RECEIVED) {
                    val seen = (messageCounts[entry.key] ?: 0) + 1
                    messageCounts[entry.key] = seen
                    // Because entries arrive newest first, only each key's 40 newest messages
                    // score; calls are never capped.
                    if (seen > MAX_MESSAGES_PER_PERSON) return@forEach
                }
                // Weight halves every HALF_LIFE_DAYS of age.
                val freshness = 0.5.pow(age.toDouble() / DAY / HALF_LIFE_DAYS)
                // Example: a connected call 14 days old adds 3.0 × 0.5 = 1.5.
                scores[entry.key] = (scores[entry.key] ?: 0.0) + entry.kind.weight * freshness
                if (entry.at > (lastSeen[entry.key] ?: Long.MIN_VALUE)) lastSeen[entry.key] = entry.at
            }
        // A lone fresh received message scores 0.6, stays below MIN_SCORE and is dropped.
        return scores.entries.filter { it.value >= MIN_SCORE }
            .sortedWith(compareByDescending<MutableMap.MutableEntry<String, Double>> { it.value }
                .thenByDescending { lastSeen[it.key] ?: 0L }
                .thenBy { it.key })
            .take(limit)
            .map { it.key }
    }
}
