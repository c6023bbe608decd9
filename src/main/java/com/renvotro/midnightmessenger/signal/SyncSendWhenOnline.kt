package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Send the messages that are waiting to go out. A failure is ignored.
 */
suspend fun syncSendWhenOnline(context: Context) {
    // Passes the application context rather than the caller's, so an activity context is never
    // handed on.
    runCatching { ChatExtrasStore.sendWhenOnline(context.applicationContext) }
}
