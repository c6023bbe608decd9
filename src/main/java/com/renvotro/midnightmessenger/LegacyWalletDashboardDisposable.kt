/*
 * Cleans up when the owning DisposableEffect leaves composition: it detaches the lifecycle
 * observer and advances a shared authentication counter.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LegacyWalletDashboardDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val authenticationEpoch: MutableState<Int>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Each disposal gives readers of this state a new value, e.g. 3 becomes 4.
        authenticationEpoch.value = authenticationEpoch.value + 1
    }
}
