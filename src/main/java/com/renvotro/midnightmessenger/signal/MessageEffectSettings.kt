/*
 * Reads and writes effect settings in one private preferences file, and keeps played-effect keys
 * in a lazily loaded in-memory set that is written back as a JSON array whenever a key is added.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.os.PowerManager
import com.renvotro.midnightmessenger.signalpilot.PlayedEffects
import org.json.JSONArray

/**
 * The effects layer's small settings + persistence surface:
 *
 *  - [suggestionsOn] — default-on preference for offering effects.
 *  - [batterySaver] — whether the device's power saving mode is on.
 *  - [wasPlayed] / [markPlayed] — the set of already played effect keys, kept in preferences.
 */
object MessageEffectSettings {

    private const val PREFS = "message_effects"

    fun suggestionsOn(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("suggest", true)

    fun setSuggestions(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("suggest", on).apply()
    }

    fun batterySaver(context: Context): Boolean =
        runCatching { context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true }.getOrElse { false }

    // ─── played-once set (persisted) ──────────────────────────────────────────

    private var played: PlayedEffects? = null

    @Synchronized
    private fun playedSet(context: Context): PlayedEffects {
        // The set is loaded once and then reused, so later changes to the stored string are not
        // read again.
        played?.let { return it }
        val set = PlayedEffects()
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("played", null)
        // If the stored value does not parse as a JSON array of strings, the set stays a fresh
        // PlayedEffects.
        runCatching {
            val arr = JSONArray(raw ?: "[]")
            set.load(List(arr.length()) { arr.getString(it) })
        }
        return set.also { played = it }
    }

    @Synchronized
    fun wasPlayed(context: Context, key: String): Boolean = playedSet(context).contains(key)

    @Synchronized
    fun markPlayed(context: Context, key: String) {
        val set = playedSet(context)
        // Storage is written only when add reports true; the whole snapshot replaces the stored
        // array, and apply() saves asynchronously.
        if (set.add(key)) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("played", JSONArray(set.snapshot()).toString()).apply()
        }
    }
}
