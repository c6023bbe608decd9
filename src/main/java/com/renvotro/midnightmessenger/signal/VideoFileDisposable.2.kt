package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

/** Deletes the temp video file when the effect is disposed. */
class VideoFileDisposable(
    private val videoFileState: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null state means nothing to delete; the delete result is ignored.
        videoFileState.value?.delete()
    }
}
