/*
 * Keeps the highest guide version the user has seen, loaded lazily from shared preferences and
 * exposed as a StateFlow; markSeen only ever raises that value.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object CherAmiGuideStore {

    private const val FILE = "cher_ami_guide_v1"
    private const val SEEN = "seen_version"

    /**
     * Null means preferences have not been read yet, so load reads them only once per process.
     */
    private val seenState = MutableStateFlow<Int?>(null)
    val seenVersion: StateFlow<Int?> = seenState

    fun load(context: Context) {
        if (seenState.value != null) return
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // A missing key reads as 0, so a fresh install counts as no version seen.
        seenState.value = prefs.getInt(SEEN, 0)
    }

    fun markSeen(context: Context, version: Int) {
        load(context)
        val current = seenState.value ?: 0
        // A version at or below the current one is ignored: with 2 stored, markSeen(1) keeps 2.
        if (current >= version) return
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putInt(SEEN, version)
            .apply()
        seenState.value = version
    }
}
