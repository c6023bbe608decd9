package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Suspending wrapper that returns SignalMessaging.totpRemove's result without changing it.
 */
private suspend fun totpRemove(context: Context) = SignalMessaging.totpRemove(context)
