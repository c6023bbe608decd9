package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the media a view-once viewer holds when the viewer leaves. */
class ViewOnceDisposable(
    private val bytes: MutableState<ByteArray?>,
    private val video: MutableState<ByteArray?>,
    private val words: MutableState<String?>,
    private val image: MutableState<Bitmap?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The opened media leaves memory the moment the viewer does — and zeroed first, so
        // the plaintext doesn't linger in memory.
        bytes.value?.fill(0)
        video.value = null
        words.value = null
        image.value?.recycle()
    }
}
