package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class VideoPlayerDisposable(
    private val fileState: MutableState<ByteArray?>
) : DisposableEffectResult {
    override fun dispose() {
        // Wipe the decrypted bytes before dropping the reference
        fileState.value?.fill(0)
        // Reset to null so later readers find no buffer rather than a zeroed one.
        fileState.value = null
    }
}
