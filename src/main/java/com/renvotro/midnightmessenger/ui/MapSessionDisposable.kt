/*
 * A disposal result that detaches a native map session, which may be null, from the owner's
 * lifecycle and then disposes it.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner

import com.renvotro.midnightmessenger.location.NativeMapSession

private class MapSessionDisposable(
    private val session: NativeMapSession?,
    private val owner: LifecycleOwner,
) : DisposableEffectResult {
    override fun dispose() {
        session?.let {
            // The observer is removed first, so no later lifecycle event reaches a session that
            // has already been disposed.
            owner.lifecycle.removeObserver(it)
            it.dispose()
        }
    }
}
