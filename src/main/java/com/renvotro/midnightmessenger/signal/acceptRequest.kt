package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Accepts the message request from [peerAccountId]. */
internal suspend fun acceptRequest(context: Context, peerAccountId: String) {
    // Any exception from SignalMessaging reaches the caller.
    SignalMessaging.acceptRequest(context, peerAccountId)
}
