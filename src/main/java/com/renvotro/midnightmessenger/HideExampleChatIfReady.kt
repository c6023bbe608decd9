package com.renvotro.midnightmessenger

import android.content.Context
import com.renvotro.midnightmessenger.signal.ExampleChat
import com.renvotro.midnightmessenger.signal.SignalState

/** Hides the example chat once Signal is ready and has content. */
suspend fun hideExampleChatIfReady(
    signalNow: SignalState,
    signalEmpty: Boolean,
    exampleContext: Context,
) {
    // Both checks are needed: a ready but empty Signal state keeps the example chat visible.
    if (signalNow is SignalState.Ready && !signalEmpty) {
        ExampleChat.hide(exampleContext)
    }
}
