package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Reseal the stored chat extras for the peer; failures are ignored. */
internal suspend fun sendText(context: Context, peerAccountId: String) {
	// The application context is passed, not the caller's context, and any failure is dropped.
	runCatching { ChatExtrasStore.resealFor(context.applicationContext, peerAccountId) }
}
