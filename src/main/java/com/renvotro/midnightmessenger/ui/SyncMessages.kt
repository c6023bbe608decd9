package com.renvotro.midnightmessenger.ui

import android.content.Context
import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Runs a sync and ignores any failure. */
suspend fun syncMessages(context: Context) {
    // The result is discarded, so callers cannot tell whether the sync succeeded.
    runCatching { SignalMessaging.sync(context) }
}
