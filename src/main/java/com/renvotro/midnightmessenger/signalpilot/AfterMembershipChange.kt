package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.ChatExtrasStore

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-measures the stored group secrets after a membership change. Best-effort: a failed
 * reseal is ignored and leaves the secrets as they were.
 */
internal suspend fun SignalMessaging.afterMembershipChange(context: Context) {
    withContext(Dispatchers.IO) {
        // The application context is passed so the reseal never keeps an activity or service
        // context alive.
        runCatching { ChatExtrasStore.resealGroups(context.applicationContext) }
    }
}
