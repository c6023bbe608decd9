/*
 * Keeps the seen-hint set in Compose state, loaded lazily from a private SharedPreferences file on
 * the first seen call and reused after that. markSeen updates this cache before it writes, so
 * readers see the change at once, and used also clears active when it matches.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object FirstHints {
    private const val PREFS = "first_hints_v1"
    private const val SEEN = "seen"

    /**
     * Null until seen first runs; a failed read still caches the decoded empty set, so the prefs
     * are not read again.
     */
    private var loaded: Set<FirstHint>? by mutableStateOf(null)
    internal var active: FirstHint? by mutableStateOf(null)

    fun seen(context: Context): Set<FirstHint> = loaded ?: run {
        val fromPrefs = runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(SEEN, emptySet())
        }.getOrNull()
        FirstHintRules.decode(fromPrefs).also { loaded = it }
    }

    fun markSeen(context: Context, hint: FirstHint) {
        val current = seen(context)
        // A hint that is already seen returns early and skips the write.
        if (hint in current) return
        val updated = current + hint
        loaded = updated
        runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putStringSet(SEEN, FirstHintRules.encode(updated)).apply()
        }
    }

    // Call sites: mark the hint seen and, if it is the one on screen,
    // dismiss the bubble.
    fun used(context: Context, hint: FirstHint) {
        markSeen(context, hint)
        if (active === hint) active = null
    }
}
