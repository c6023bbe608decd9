package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.callRegionForNewCall

/**
 * Picks the call region for a new call.
 */
internal suspend fun regionChoice(app: Context): String? = SignalMessaging.callRegionForNewCall(app)
