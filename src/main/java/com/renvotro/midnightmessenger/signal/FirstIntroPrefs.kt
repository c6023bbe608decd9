package com.renvotro.midnightmessenger.signal

import android.content.Context

// Once-only gate for the first-run introduction, kept as a private,
// on-device SharedPreferences flag.
object FirstIntroPrefs {
    private const val FILE = "first_intro"
    private const val SEEN = "seen_v1"

    /**
     * Any read failure counts as not seen, so the intro shows again.
     */
    fun seen(context: Context): Boolean = runCatching {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(SEEN, false)
    }.getOrDefault(false)

    fun markSeen(context: Context) {
        // Failures are swallowed. apply() writes asynchronously, so the flag may not survive an
        // immediate process kill.
        runCatching {
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putBoolean(SEEN, true).apply()
        }
    }
}
