/*
 * Clears the viewer's decoded photo and its cached animated bytes when the effect is disposed.
 */
package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

private class ViewerPhotoDisposeResult(
    private val animatedState: MutableState<ByteArray?>,
    private val fullState: MutableState<Bitmap?>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        animatedState.value?.fill(0) // zero the cached media bytes
        animatedState.value = null
        // Both states end up null.
        fullState.value = null
    }
}
