package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Chat banner: stops my live location for this peer, then refreshes the engine. */
suspend fun stopChatBannerLiveLocation(context: Context, peerAccountId: String) {
    SignalMessaging.stopLiveLocation(context, peerAccountId)
    // Refresh runs only after the stop call has completed.
    LiveLocationEngine.refresh(context)
}
