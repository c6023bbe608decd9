package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.data.ChatMutePolicy
import com.renvotro.midnightmessenger.data.ChatOptions

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

/**
 * Keep [nowMs] fresh, waking after the delay [ChatMutePolicy] gives for [options], or never again
 * when it gives none.
 */
internal suspend fun keepTimeFresh(options: Map<String, ChatOptions>, nowMs: MutableState<Long>): Nothing {
    // Set first so the delay is measured from the fresh time.
    while (true) {
        nowMs.value = System.currentTimeMillis()
        val wait = ChatMutePolicy.refreshDelay(options.values, nowMs.value)
        // No delay: suspend until cancelled, so the function never returns.
        if (wait == null) awaitCancellation()
        delay(wait)
    }
}
