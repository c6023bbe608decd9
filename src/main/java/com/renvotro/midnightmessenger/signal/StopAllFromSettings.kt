package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Settings screen: stops every live location session. */
suspend fun stopAllFromSettings(context: Context) {
    // Unlike the per-peer stops, no refresh call follows here.
    LiveLocationEngine.stopAll(context)
}
