/*
 * Removes a lifecycle observer from its owner's lifecycle once the disposable effect that returned
 * this result is disposed.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class InstantAlertsDialogDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Otherwise the lifecycle keeps the observer and goes on delivering events to it.
        owner.lifecycle.removeObserver(observer)
    }
}
