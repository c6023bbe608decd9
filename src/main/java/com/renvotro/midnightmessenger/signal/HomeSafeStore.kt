package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.SharedPreferences

/**
 * Locally stored "home safe" circle: a list of people, a free-text note and a
 * flag telling whether the current circle has been confirmed.
 */
object HomeSafeStore {
    private const val PREFS = "home_safe_v1"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Circle members, stored comma-separated; blank entries are skipped. */
    fun people(context: Context): List<String> =
        (prefs(context).getString("people", "") ?: "")
            .split(',').filter { it.isNotBlank() }

    /** The user's description of the expected place. */
    fun note(context: Context): String = prefs(context).getString("note", "") ?: ""

    /** Whether the current circle has been confirmed. */
    fun confirmed(context: Context): Boolean = prefs(context).getBoolean("confirmed", false)

    /** Replaces the circle (at most 5 people, note trimmed to 80 chars) and
        resets the confirmation, so any save has to be confirmed again. */
    fun save(context: Context, people: List<String>, note: String) {
        // All three keys go in one edit, so new people are never seen with an old confirmation.
        // Only the first five people are kept, and an empty list reads back as no people.
        prefs(context).edit()
            .putString("people", people.take(5).joinToString(","))
            .putString("note", note.trim().take(80))
            .putBoolean("confirmed", false)
            .apply()
    }

    fun setConfirmed(context: Context) {
        prefs(context).edit().putBoolean("confirmed", true).apply()
    }

    fun clear(context: Context) {
        // Removes every key, so people and note read back empty and confirmed reads false.
        prefs(context).edit().clear().apply()
    }
}
