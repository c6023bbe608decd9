package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Reseal every saved group. A failure is ignored.
 */
suspend fun syncResealGroups(context: Context) {
    // Passes the application context rather than the caller's, so an activity context is never
    // handed on.
    runCatching { ChatExtrasStore.resealGroups(context.applicationContext) }
}
