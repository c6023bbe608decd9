package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

/** Deletes the temp video file when the effect is disposed. */
class VideoFileDisposable(private val videoFileDelegate: MutableState<File?>) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition; nothing is deleted if no file was set.
        videoFileDelegate.value?.delete()
        GifFrames.clear()
    }
}
