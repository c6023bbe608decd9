@file:JvmName("ChatHapticsKt")

package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.rememberAppHaptic

/**
 * Observer for the in-chat haptic cues; mount once per open conversation. Re-runs on every new
 * entries list.
 */
@Composable
fun ChatHapticsWatch(key: String, entries: List<ChatEntry>) {
    val haptic = rememberAppHaptic()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // One-slot holder keyed by conversation, so a new key starts at null and stays silent; writing
    // it never triggers recomposition.
    val before = remember(key) { arrayOfNulls<ChatHaptics.Seen>(1) }
    LaunchedEffect(key, entries) {
        val after = ChatHaptics.seen(entries) { SignalMessaging.isNotSent(it) }
        val cue = ChatHaptics.next(before[0], after)
        // Stored even when the cue is dropped while paused, so changes seen in the background
        // never buzz later.
        before[0] = after
        // Only buzz while the screen is resumed.
        if (cue != null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) haptic(cue)
    }
}
