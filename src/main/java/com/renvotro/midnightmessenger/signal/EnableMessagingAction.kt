/*
 * A suspending block, run in a CoroutineScope, that calls SignalMessaging.setEnabled with enabled
 * = true for the captured Context.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class EnableMessagingAction(
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SignalMessaging.setEnabled(context, enabled = true)
    }
}
