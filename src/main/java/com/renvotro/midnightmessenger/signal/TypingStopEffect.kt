package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Runs when the composition leaves: the lifecycle observer is taken off, and if the peer was
// told we are typing, a typing stop is sent so the indicator does not linger.
internal class TypingStopEffect(
    private val typingLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val toldTyping: BooleanArray,
    private val context: Context,
    private val peerAccountId: String,
) : DisposableEffectResult {

    override fun dispose() {
        // Removed first, so the observer cannot fire after the screen has left.
        typingLifecycle.removeObserver(observer)
        if (toldTyping[0]) {
            // The flag is reset before sending, so a later check will not send a second stop.
            toldTyping[0] = false
            SignalMessaging.sendTypingStopped(context, peerAccountId)
        }
    }
}
