package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Saves the chosen default timer. */
internal suspend fun applyDefaultTimer(context: Context, seconds: Int) {
    // Seconds go through unchanged; this function adds no range check of its own.
    SignalMessaging.setDefaultTimer(context, seconds)
}
