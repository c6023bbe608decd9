package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import org.json.JSONObject

/**
 * Pure helpers behind the "You're in!" landing after joining a community: which pending joins have
 * arrived, the headline naming them, and the JSON form of the pending map.
 */
object CommunityLanding {

    /**
     * Ten minutes: 10 × 60 × 1000 = 600,000 ms.
     */
    const val QUIET_MS: Long = 10 * 60 * 1000L

    // Pending joins older than this are no longer waited for.
    const val WAIT_MS: Long = 30L * 24 * 60 * 60 * 1000

    /**
     * Volatile so a write from one thread is seen by reads on any other.
     */
    @Volatile
    var lastShownAt: Long = 0L

    const val TITLE = "You're in!"
    const val OPEN = "Open the chat"
    const val WHERE = "Your community chat is in the Community tab, under Your communities. That's where the conversation happens."
    val TIP = listOf(
        "💬" to "Chat with members from the Community tab, under Your communities.",
        "🪪" to "See the community's profile and rules in the Community tab.",
        "🤖" to "AI hosts are labelled AI and reply right in the chat.",
        "✨" to "Want your own? Community tab › Create.",
    )

    /** The localised counterparts of [TIP], with the same icons in the same order. */
    val TIP_RES: List<Pair<String, Int>> = listOf(
        "💬" to R.string.comm_tip_chat,
        "🪪" to R.string.comm_tip_profile,
        "🤖" to R.string.comm_tip_ai_hosts,
        "✨" to R.string.comm_tip_create,
    )

    /**
     * What one check found: the pending keys that are now joined, and the pending keys still worth
     * waiting for.
     */
    data class Check(val arrived: List<String>, val stillWaiting: Map<String, Long>)

    /**
     * Splits [pending] (key to the time it started waiting) into keys found in [joined], oldest first,
     * and keys not yet joined whose wait started no more than [WAIT_MS] before [now].
     */
    fun check(pending: Map<String, Long>, joined: Set<String>, now: Long): Check {
        // sortedBy is stable, so keys with the same since keep the map's iteration order.
        val arrived = pending.filter { (key, _) -> key in joined }
            // Oldest pending first.
            .entries.sortedBy { (_, since) -> since }.map { (key) -> key }
        // A since later than now gives a negative gap and is dropped, as is anything past 30 days
        // (2,592,000,000 ms). Joined keys land only in arrived, so a stale unjoined key ends up in
        // neither list.
        val stillWaiting = pending.filterTo(mutableMapOf()) { (key, since) ->
            key !in joined && now - since in 0..WAIT_MS
        }
        return Check(arrived, stillWaiting)
    }

    /** Localised headline naming the joined communities. */
    fun headline(context: Context, names: List<String>): String = when (names.size) {
        // Three or more names show the first plus a count of the rest. Five names give 4, which
        // both picks the plural form and fills the number.
        0 -> context.getString(R.string.comm_landing_title)
        1 -> context.getString(R.string.comm_landing_in_one, names[0])
        2 -> context.getString(R.string.comm_landing_in_two, names[0], names[1])
        else -> context.resources.getQuantityString(
            R.plurals.comm_landing_in_more, names.size - 1, names[0], names.size - 1,
        )
    }

    /** English headline naming the joined communities. */
    fun headline(names: List<String>): String = when (names.size) {
        // Same cases and wording as the localised version, for when no Context is at hand.
        0 -> "You're in!"
        1 -> "You're in ${names[0]}!"
        2 -> "You're in ${names[0]} and ${names[1]}!"
        else -> "You're in ${names[0]} and ${names.size - 1} more!"
    }

    /** Reads the stored pending map; missing or unreadable input reads as empty. */
    fun decode(raw: String?): Map<String, Long> = try {
        // Null input reads as empty. A single non-numeric value fails getLong and empties the
        // whole map, not just that key.
        raw?.let {
            val o = JSONObject(it)
            o.keys().asSequence().associateWith { k -> o.getLong(k) }
        } ?: emptyMap()
    } catch (_: Throwable) {
        emptyMap()
    }

    /**
     * Produces the object form that decode reads back.
     */
    fun encode(pending: Map<String, Long>): String = JSONObject().apply {
        pending.forEach { (key, since) -> put(key, since) }
    }.toString()
}
