package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signalpilot.CallRegions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The call regions the account currently knows, or null without an open account or
 * when fetching them fails.
 */
internal suspend fun SignalMessaging.callRegions(): CallRegions.Listing? = withContext(Dispatchers.IO) { runCatching { account?.callRegions() }.getOrNull() }
