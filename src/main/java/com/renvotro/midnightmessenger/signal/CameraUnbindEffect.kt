package com.renvotro.midnightmessenger.signal

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.google.common.util.concurrent.ListenableFuture

/**
 * Unbinds all CameraX use cases when the effect is disposed, provided the
 * camera provider has already resolved. Failures during teardown are swallowed.
 */
class CameraUnbindEffect(
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Calling get() on an unresolved future would block disposal until the provider arrives,
        // so teardown is skipped instead.
        if (!future.isDone) return
        runCatching { future.get().unbindAll() }
    }
}
