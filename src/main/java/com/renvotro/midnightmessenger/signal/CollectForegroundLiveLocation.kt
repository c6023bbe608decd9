package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.location.MapLocationStatus
import com.renvotro.midnightmessenger.location.foregroundMapLocations

/**
 * Collects foreground map locations and forwards each available fix to the live-location engine,
 * at most once every 20 seconds.
 */
suspend fun collectForegroundLiveLocation(context: Context) {
    // Starting at zero lets the first available fix through at once.
    var lastAt = 0L
    foregroundMapLocations(context).collect { state ->
        val fix = state.fix
        if (state.status == MapLocationStatus.AVAILABLE && fix != null) {
            val now = System.currentTimeMillis()
            // Throttle: a fix 15 s after the last sent one is dropped; at 20 s it is sent.
            if (now - lastAt >= 20_000L) {
                lastAt = now
                LiveLocationEngine.onFix(context, fix.latitude, fix.longitude, fix.accuracyMeters.toDouble())
            }
        }
    }
}
