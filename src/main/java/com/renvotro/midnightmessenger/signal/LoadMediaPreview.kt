package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState

import java.io.File

/** Decode the chosen media into the preview/export state (video file +
 *  video info, or the decoded photo bitmap) and a small thumbnail. */
internal suspend fun loadMediaPreview(
    isVideo: Boolean,
    context: Context,
    media: PreparedMedia,
    videoInfoState: MutableState<Triple<Int, Int, Long>?>,
    videoFileState: MutableState<File?>,
    thumbState: MutableState<Bitmap?>,
    photoState: MutableState<Bitmap?>,
) {
    if (isVideo) {
        // Video is edited from a file; its info is read from that file's path.
        val f = MediaEditorExport.videoFile(context, media)
        videoInfoState.value = MediaEditorExport.videoInfo(f.path)
        videoFileState.value = f
        // Thumbnail = the media's embedded JPEG, if any.
        thumbState.value = media.thumbnailJpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    } else {
        photoState.value = MediaEditorExport.decodePhoto(media.bytes, 1280)
        // Thumbnail is 96 px wide, with the height keeping the aspect ratio: 1280×720 gives 96×54.
        // The height is held at 1 or more so a very wide photo never asks for a zero-height
        // bitmap. No decoded photo means no thumbnail.
        thumbState.value = photoState.value?.let { orig ->
            Bitmap.createScaledBitmap(
                orig, 96, (orig.height * 96f / orig.width).toInt().coerceAtLeast(1), true
            )
        }
    }
}
