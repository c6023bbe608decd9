/*
 * Disposal hook for a Compose effect that unbinds camera use cases from a ProcessCameraProvider
 * future.
 */
package com.renvotro.midnightmessenger.signal

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

internal class CameraProviderRelease(
    private val future: ListenableFuture<ProcessCameraProvider>,
    @Suppress("UNUSED_PARAMETER") scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Checking isDone keeps get() from blocking dispose; a still-pending provider is left
        // untouched.
        if (future.isDone) {
            // Unbind everything on dispose — no dangling camera session.
            runCatching { future.get().unbindAll() }
        }
    }
}
