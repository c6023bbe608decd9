/*
 * Tears down a QR-scanning camera when its Compose effect leaves. It turns off the shared active
 * flag, removes the analyzer, and clears the shared camera state. It then unbinds the preview and
 * analysis use cases and shuts the executor down.
 */
package com.renvotro.midnightmessenger.signal

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class SafetyQrCameraDisposable(
    private val active: AtomicBoolean,
    private val analysis: ImageAnalysis,
    private val future: ListenableFuture<*>,
    private val scope: DisposableEffectScope,
    private val executor: ExecutorService,
    private val cameraState: MutableState<Any?>,
    private val preview: Preview
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is shared with whoever created it, so they see it as inactive before any
        // teardown starts.
        active.set(false)
        analysis.clearAnalyzer()
        cameraState.value = null
        // Unbind only if the provider is already available; failures are ignored
        if (future.isDone) runCatching { (future.get() as ProcessCameraProvider).unbind(preview, analysis) }
        // shutdown lets tasks already queued finish but rejects new ones, and it does not wait.
        executor.shutdown()
    }
}
