package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Tell a peer we have stopped typing. */
internal suspend fun sendTypingStopped(app: Context?, peerAccountId: String) {
	// A null app throws NullPointerException here, even though the parameter allows null.
	SignalMessaging.sendTyping(app!!, peerAccountId, false)
}
