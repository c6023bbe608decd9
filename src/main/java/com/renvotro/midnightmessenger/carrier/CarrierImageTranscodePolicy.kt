package com.renvotro.midnightmessenger.carrier

import com.renvotro.midnightmessenger.messaging.MediaQuality

object CarrierImageTranscodePolicy {
    /**
     * The longest side a carrier image keeps before any size-driven shrinking. Exhaustive when, so
     * a new MediaQuality fails compilation until given a size.
     */
    fun maximumDimension(quality: MediaQuality): Int = when (quality) {
        MediaQuality.DATA_SAVER -> 1024
        MediaQuality.STANDARD -> 1280
        MediaQuality.HD -> 1600
        MediaQuality.ORIGINAL -> 2048
    }

    /** The JPEG quality the first encode tries; the transcoder lowers it from here to fit. */
    fun initialJpegQuality(quality: MediaQuality): Int = when (quality) {
        MediaQuality.DATA_SAVER -> 72
        MediaQuality.STANDARD -> 82
        MediaQuality.HD -> 88
        MediaQuality.ORIGINAL -> 92
    }
}
