package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.SignalMessaging

import com.renvotro.midnightmessenger.signalpilot.CallRegions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A fresh region listing from the account, or null without an open account.
 */
internal suspend fun SignalMessaging.cachedRegionsFresh(): CallRegions.Listing? =
    withContext(Dispatchers.IO) { account?.callRegions() }
