package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.SignalMessaging

import android.content.Context

import com.renvotro.midnightmessenger.privacy.TorController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The region the next new call opens on; null under Tor, without a region listing,
 * or when no region can be chosen.
 */
internal suspend fun SignalMessaging.callRegionForNewCall(context: Context): String? =
    withContext(Dispatchers.IO) {
        // Under Tor, null is returned before the region listing is read.
        if (TorController.isEnabled(context)) return@withContext null
        val listing = cachedRegions() ?: return@withContext null
        // An exception from the chooser yields null instead of propagating.
        runCatching { regionChooser.choose(listing) }.getOrNull()
    }
