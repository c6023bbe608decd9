/*
 * Caches the tour's seen version and prompt-dismissed flag in state flows backed by private shared
 * preferences, with a null seen version meaning not yet loaded. markSeen loads first and only ever
 * raises the stored version; dismissPrompt writes its flag straight through.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WelcomeTourStore {
    private const val FILE = "welcome_tour_v1"
    private const val SEEN = "seen_version"
    private const val PROMPT = "prompt_dismissed"
    private val seenState = MutableStateFlow<Int?>(null)
    private val promptState = MutableStateFlow(false)
    val seenVersion: StateFlow<Int?> = seenState.asStateFlow()
    val promptDismissed: StateFlow<Boolean> = promptState.asStateFlow()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun load(context: Context) {
        if (seenState.value != null) return
        val prefs = prefs(context)
        // The prompt flag is set before the seen version, so any reader that finds a non-null seen
        // version also finds the loaded flag.
        promptState.value = prefs.getBoolean(PROMPT, false)
        seenState.value = prefs.getInt(SEEN, 0)
    }

    fun markSeen(
        context: Context,
        version: Int,
    ) {
        load(context)
        // Never lowers the version: with 3 stored, markSeen with 2 or 3 writes nothing.
        if ((seenState.value ?: 0) >= version) return
        prefs(context).edit().putInt(SEEN, version).apply()
        seenState.value = version
    }

    fun dismissPrompt(context: Context) {
        prefs(context).edit().putBoolean(PROMPT, true).apply()
        promptState.value = true
    }
}
