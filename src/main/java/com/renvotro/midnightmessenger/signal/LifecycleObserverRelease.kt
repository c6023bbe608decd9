/*
 * Disposal hook for a Compose effect that detaches a lifecycle observer from its owner when the
 * effect leaves composition.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverRelease(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
