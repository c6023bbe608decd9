package com.renvotro.midnightmessenger.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Versioned-prefs store for the post-update "What's New" tour.
 *
 * Stores the highest version the device has already shown, so the tour is
 * presented once per version per device: a version is seen iff
 * [seenVersion] >= its code.
 */
object WhatsNewStore {

    private const val FILE = "whats_new_v1"
    private const val SEEN = "seen_version"

    private val seenState = MutableStateFlow<Int?>(null)

    /** The highest version shown, or null until [load] has run. */
    val seenVersion: StateFlow<Int?> = seenState.asStateFlow()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Synchronous first load; later calls keep the value already in memory.
     */
    fun load(context: Context) {
        // Once set, the value is never null again, so later calls skip disk. A missing key reads
        // as 0, meaning nothing has been seen.
        if (seenState.value != null) return
        seenState.value = prefs(context).getInt(SEEN, 0)
    }

    /** Record that [version] has been presented on this device. */
    fun markSeen(context: Context, version: Int) {
        // Load first so the comparison uses the stored version, not null.
        load(context)
        // The stored version never goes down. Marking an equal or older version writes nothing.
        if ((seenState.value ?: 0) >= version) return
        prefs(context).edit().putInt(SEEN, version).apply()
        seenState.value = version
    }
}
