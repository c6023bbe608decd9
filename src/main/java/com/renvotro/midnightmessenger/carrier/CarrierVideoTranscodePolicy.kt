/*
 * Maps each media quality to a video transcode target height, rising from 240 for data saver to
 * 720 for original.
 */
package com.renvotro.midnightmessenger.carrier

import com.renvotro.midnightmessenger.messaging.MediaQuality

object CarrierVideoTranscodePolicy {
    fun targetHeight(quality: MediaQuality): Int = when (quality) {
        MediaQuality.DATA_SAVER -> 240
        MediaQuality.STANDARD -> 360
        MediaQuality.HD -> 480
        MediaQuality.ORIGINAL -> 720
    }
}
