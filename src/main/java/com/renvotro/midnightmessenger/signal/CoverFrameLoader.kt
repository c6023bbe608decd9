/*
 * Grabs a 160x160 thumbnail from a video file at a millisecond position held in Compose float
 * state, returning null on any failure.
 */
package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.runtime.MutableFloatState
import java.io.File

/** Extracts a 160x160 frame of the video at the cover position (milliseconds). */
private fun loadCoverFrame(file: File, at: MutableFloatState): Bitmap? {
    val mmr = MediaMetadataRetriever()
    return try {
        mmr.setDataSource(file.path)
        // Fractional milliseconds are dropped before scaling, so 1500.7 becomes 1,500,000
        // microseconds.
        val micros = at.floatValue.toLong() * 1000
        mmr.getScaledFrameAtTime(micros, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 160, 160)
    } catch (_: Exception) {
        null
    } finally {
        runCatching { mmr.release() }
    }
}
