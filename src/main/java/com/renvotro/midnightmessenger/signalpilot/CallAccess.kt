package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signalpilot.CallAccess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null when no account is open or the request throws.
 */
internal suspend fun SignalMessaging.callAccess(
    room: String,
    region: String,
    video: Boolean,
): CallAccess? = withContext(Dispatchers.IO) { runCatching { account?.callAccess(room, region, video) }.getOrNull() }
