package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.Audience

/** Saves who may see a profile fact, then bumps the counter so the choices reload. */
suspend fun applyFactAudience(
    context: Context,
    field: String,
    audience: Audience,
    factChoices: MutableState<Int>,
) {
    SignalMessaging.setFactAudience(context, field, audience)
    // This runs only after the save returns; if it throws, the choices never reload.
    factChoices.value = factChoices.value + 1
}
