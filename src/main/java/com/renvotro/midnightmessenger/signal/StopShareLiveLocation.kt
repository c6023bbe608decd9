package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.LiveLocation

/** Stops live location for one share's peer, then refreshes the engine. */
suspend fun stopShareLiveLocation(context: Context, share: LiveLocation.Share) {
    SignalMessaging.stopLiveLocation(context, share.peer)
    // Refresh comes after the stop completes, the same order as the chat banner.
    LiveLocationEngine.refresh(context)
}
