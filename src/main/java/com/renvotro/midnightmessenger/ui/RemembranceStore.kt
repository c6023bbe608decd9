package com.renvotro.midnightmessenger.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Remembrance Day local state: which year's remembrance has been seen, kept in plain
 * device prefs. Absent until the first [markSeen].
 */
object RemembranceStore {
    private const val PREFS = "remembrance_v1"
    private const val SEEN_YEAR = "seenYear"

    private val seen = MutableStateFlow<Int?>(null)
    val seenYear: StateFlow<Int?> = seen

    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // contains() tells an absent key apart from a stored 0, so the 0 default is never used.
        // Until load runs, seenYear stays null.
        seen.value = if (prefs.contains(SEEN_YEAR)) prefs.getInt(SEEN_YEAR, 0) else null
    }

    fun markSeen(context: Context, year: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(SEEN_YEAR, year).apply()
        // apply() writes in the background; the flow updates at once so observers do not wait on
        // disk.
        seen.value = year
    }
}
