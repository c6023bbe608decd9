package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Picks the call region for a new call.
 */
internal suspend fun regionChoice(app: Context): String? = SignalMessaging.callRegionForNewCall(app)
