package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.signalpilot.ChatPayload

/**
 * Recency-aware quick-reaction row, kept in a single shared prefs file so
 * every caller agrees about what's "recent."
 */
object QuickReactions {
    /**
     * These names are persisted, so renaming PREFS or a key discards saved reactions.
     */
    private const val PREFS = "reactions_v1"
    private const val KEY_LAST = "last"
    private const val KEY_RECENT = "recent"
    private const val RECENT_MAX = 8

    /** What goes first in the strip — "the one you used last". */
    fun lastUsed(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getString(KEY_LAST, null)
        // A stored emoji that allowed() no longer contains falls back to the fixed default.
        if (last != null && last in allowed()) return last
        return "\u2764\ufe0f"
    }

    /** Recency stack — most-recent first, capped at [RECENT_MAX]. */
    fun recent(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Until KEY_RECENT is first written, the stack is seeded from KEY_LAST alone.
        val csv = prefs.getString(KEY_RECENT, null) ?: return listOfNotNull(prefs.getString(KEY_LAST, null))
            .filter { it in allowed() }
        // Stored entries are filtered and deduplicated again, so stale or repeated values never
        // reach callers.
        return csv.split(',').filter { it in allowed() }.distinct().take(RECENT_MAX)
    }

    /** Bump [emoji] to the front of the recency stack. */
    fun remember(context: Context, emoji: String) {
        // Rejecting unknown emoji keeps prefs holding only allowed values.
        if (emoji !in allowed()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: with recent [A, B, C], remembering B gives [B, A, C]; a ninth distinct emoji
        // pushes the oldest out.
        val updated = (listOf(emoji) + recent(context)).distinct().take(RECENT_MAX)
        prefs.edit()
            .putString(KEY_LAST, emoji)
            .putString(KEY_RECENT, updated.joinToString(","))
            .apply()
    }

    /** The 6-emoji row the strip should render right now. */
    fun row(context: Context): List<String> =
        (listOf(lastUsed(context)) + ChatPayload.BASE_REACTIONS)
            .distinct()
            .take(6)

    private fun allowed(): List<String> =
        ChatPayload.BASE_REACTIONS + ChatPayload.EMOJI_PACKS.values.flatMap { it.second }
}
