/*
 * Waits 20 seconds before prewarming the call region; cancelling during the wait skips it.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun prewarmCallAfterDelay(context: Context) {
    delay(20_000L)
    SignalMessaging.prewarmCallRegion(context)
}
