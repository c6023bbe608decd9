/*
 * Holds the favourite reaction list in one process-wide MutableStateFlow that is null until first
 * read. get fills it from SharedPreferences through CallReactionSet.load, set updates it and
 * writes CallReactionSet.store output back with apply, and collect lets composables recompose on
 * changes.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext

import com.renvotro.midnightmessenger.signalpilot.CallReactionSet

import kotlinx.coroutines.flow.MutableStateFlow

/** This install's favourite reactions, kept in local preferences. One home for this so the
 * pickers can't drift. */
object ReactionFavourites {
    private const val PREFS = "call_reactions_v1"
    private const val KEY = "favourites"
    private val state = MutableStateFlow<List<String>?>(null)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(context: Context): List<String> =
        state.value ?: CallReactionSet.load(prefs(context).getString(KEY, null)).also { state.value = it }

    fun set(context: Context, favourites: List<String>) {
        state.value = favourites
        prefs(context).edit().putString(KEY, CallReactionSet.store(favourites)).apply()
    }

    /** Observe; recompose when the favourites change. */
    @Composable
    fun collect(): List<String> {
        val context = LocalContext.current
        // Before the first get the flow still holds null, so this reads preferences, and get's
        // state write then recomposes with the loaded list.
        return state.collectAsState().value ?: get(context)
    }
}
