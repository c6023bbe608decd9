/*
 * Serves as a Compose DisposableEffect cleanup result. On dispose it first detaches the observer
 * from the lifecycle, then passes false to both SignalCallNotifications.setCallScreenVisible and
 * CallTones.setScreenVisible.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class SignalCallLayerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        SignalCallNotifications.setCallScreenVisible(false)
        CallTones.setScreenVisible(context, false)
    }
}
