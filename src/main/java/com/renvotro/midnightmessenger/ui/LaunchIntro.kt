package com.renvotro.midnightmessenger.ui

import android.content.Context

/**
 * The first-run introduction, recorded as seen once per install in shared
 * preferences.
 */
object LaunchIntro {
    private const val PREFS = "launch_intro"
    /**
     * Renaming this key makes every install read as unseen again.
     */
    private const val SEEN = "seen_v1"

    /** Whether the intro is held off for the current process. */
    @Volatile
    var deferred = false

    fun seen(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(SEEN, false)

    fun markSeen(context: Context) {
        // apply() writes in the background. seen() still reads true at once from the in-memory
        // copy.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(SEEN, true).apply()
    }
}
