package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Refreshes the account's verified facts from the service. Best effort:
 * failures are swallowed and never thrown into the caller.
 */
internal suspend fun syncVerifiedFacts(context: Context) {
    // Only the application context is handed onward, never the caller's own context.
    runCatching { SignalMessaging.refreshVerifiedFacts(context.applicationContext, false) }
}
