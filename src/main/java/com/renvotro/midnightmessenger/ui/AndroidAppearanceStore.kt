/*
 * Bridges SharedPreferences and AppearancePreferences through AppearancePreferenceCodec, which
 * only ever sees string values: load turns Boolean entries into their text and drops every other
 * type, and save writes strings back.
 */
package com.renvotro.midnightmessenger.ui

import android.content.SharedPreferences

/** Shared Preferences adapter. The codec owns every key/value. */
class AndroidAppearanceStore(private val preferences: SharedPreferences) {
    fun load(): AppearancePreferences =
        AppearancePreferenceCodec.decode(preferences.all.mapNotNull { (key, value) ->
            when (value) {
                is String -> key to value
                is Boolean -> key to value.toString()
                else -> null
            }
        }.toMap())

    fun save(value: AppearancePreferences) {
        val encoded = AppearancePreferenceCodec.encode(value)
        val current = preferences.all
        // Only write entries whose stored value differs.
        val changed = encoded.filter { (key, storedValue) -> current[key] != storedValue }
        if (changed.isEmpty()) return
        val editor = preferences.edit()
        // A key still stored as a Boolean never equals its encoded string, so it is rewritten here
        // as a String.
        changed.forEach { (key, storedValue) -> editor.putString(key, storedValue) }
        editor.apply()
    }
}
