package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import com.renvotro.midnightmessenger.location.NativeMapSession

/** Removes the session's lifecycle observer and disposes the session when the effect is disposed. */
class NativeMapSessionDisposable(
    private val lifecycle: Lifecycle,
    private val session: NativeMapSession,
) : DisposableEffectResult {
    override fun dispose() {
        // Remove the observer first so no lifecycle callback reaches the disposed session.
        lifecycle.removeObserver(session)
        session.dispose()
    }
}
