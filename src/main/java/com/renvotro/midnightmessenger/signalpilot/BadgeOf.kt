/*
 * Fetches a user's badge through the open account on the IO dispatcher, caching an empty string
 * when none comes back or the call fails.
 */
package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.SignalMessaging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignalMessaging.badgeOf(username: String): String? = withContext(Dispatchers.IO) { runCatching { account?.badgeOf(username) }.getOrNull().also { badges[username] = it ?: "" } }
