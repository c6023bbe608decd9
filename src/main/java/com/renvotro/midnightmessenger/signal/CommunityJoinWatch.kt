/*
 * Keeps, in a private SharedPreferences file, a map of joined group ids to join times and a
 * one-time tip flag. The map is stored as a single string through CommunityLanding.encode and
 * decode, so track reads the whole map, adds or replaces one entry, and writes the whole map back.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Persistence for the post-join landing/tip gates the
 * `CommunityLanding` logic works over.
 */
object CommunityJoinWatch {
    private const val PREFS = "community_ui_v1"
    private const val PENDING = "join_watch"
    private const val TIP_DONE = "community_tip_done"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun pending(context: Context): Map<String, Long> =
        CommunityLanding.decode(prefs(context).getString(PENDING, null))

    /** Records a joined group with its join time. */
    fun track(context: Context, groupId: String, now: Long = System.currentTimeMillis()) {
        val current = pending(context)
        // Joining the same group again replaces its earlier time, because map plus pair overwrites
        // the key.
        save(context, current + (groupId to now))
    }

    fun save(context: Context, pending: Map<String, Long>) {
        // The core-ktx edit block applies by default, so the write is queued rather than waited
        // for.
        prefs(context).edit { putString(PENDING, CommunityLanding.encode(pending)) }
    }

    fun tipDone(context: Context): Boolean = prefs(context).getBoolean(TIP_DONE, false)

    /** Marks the one-time community tip as done. */
    fun setTipDone(context: Context) {
        prefs(context).edit { putBoolean(TIP_DONE, true) }
    }
}
