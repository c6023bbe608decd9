/*
 * Saves the audience picked for one fact, then increments a Compose-state counter.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.Audience

/** Save a fact's audience and bump the choice counter. */
internal suspend fun setFactAudienceAndAdvance(
    context: Context,
    field: String,
    audience: Audience,
    factChoices: MutableState<Int>,
) {
    SignalMessaging.setFactAudience(context, field, audience)
    // Runs only after the save returns, so the counter counts completed saves.
    factChoices.value = factChoices.value + 1
}
