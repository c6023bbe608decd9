/*
 * Turns one CameraX still capture into prepared media. The frame becomes a bitmap on the callback
 * thread, is processed on a background dispatcher inside the given scope, and then the shared busy
 * flag is cleared and either onCaptured or onError is called.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class CameraCaptureCallback(
    private val context: Context,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val front: MutableState<Boolean>,
    private val onCaptured: (PreparedMedia) -> Unit,
    private val onError: (String) -> Unit,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        val rotation = image.imageInfo.rotationDegrees
        // Rotation and bitmap are read before close(), because the proxy's buffer cannot be used
        // once closed. A failed conversion leaves the bitmap null and ends in the error callback.
        val bitmap = runCatching { image.toBitmap() }.getOrNull()
        image.close()
        scope.launch {
            val prepared = bitmap?.let {
                runCatching {
                    withContext(Dispatchers.Default) { SignalMediaPrep.photoFromCamera(it, rotation, front.value) }
                }.getOrNull()
            }
            busy.value = false
            if (prepared != null) onCaptured(prepared) else onError(context.getString(R.string.upd_photo_failed))
        }
    }

    /**
     * The capture failed, so busy is cleared here directly, without the scope.
     */
    override fun onError(exception: ImageCaptureException) {
        busy.value = false
        onError(context.getString(R.string.upd_photo_failed))
    }
}
