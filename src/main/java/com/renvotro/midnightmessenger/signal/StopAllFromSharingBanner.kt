package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Sharing banner: stops every live location session. */
suspend fun stopAllFromSharingBanner(context: Context) {
    // Same call as the settings screen; no separate refresh follows.
    LiveLocationEngine.stopAll(context)
}
