/*
 * Converts a captured camera frame into PreparedMedia on a background dispatcher, then calls
 * exactly one of the two callbacks.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleCapturedPhoto(
    bitmap: Bitmap?,
    onCaptured: (PreparedMedia) -> Unit,
    onError: (String) -> Unit,
    context: Context,
    rotation: Int,
    mirror: Boolean,
    chosen: CameraLooks.Look,
    busy: MutableState<Boolean>,
) {
    // Both a null bitmap and any exception from the conversion become null, so either case reports
    // the photo-failed message.
    val prepared = bitmap?.let { frame ->
        runCatching {
            withContext(Dispatchers.Default) { SignalMediaPrep.photoFromCamera(frame, rotation, mirror, chosen) }
        }.getOrNull()
    }
    // Busy is reset on success and failure alike before either callback runs.
    busy.value = false
    if (prepared != null) {
        onCaptured(prepared)
    } else {
        onError(context.getString(R.string.upd_photo_failed))
    }
}
