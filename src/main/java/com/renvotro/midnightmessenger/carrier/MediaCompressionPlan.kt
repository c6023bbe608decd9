/*
 * Estimates an attachment's compressed size as a fixed fraction of the original for each quality
 * level.
 */
package com.renvotro.midnightmessenger.carrier

import com.renvotro.midnightmessenger.messaging.MediaQuality

internal object MediaCompressionPlan {
    fun estimatedBytes(original: Long, quality: MediaQuality): Long {
        require(original >= 0) { "Original size cannot be negative" }
        val ratio = when (quality) {
            MediaQuality.DATA_SAVER -> 0.30
            MediaQuality.STANDARD -> 0.55
            MediaQuality.HD -> 0.75
            // ORIGINAL skips scaling; the others truncate, e.g. 1,000,000 bytes at STANDARD gives
            // 550,000.
            MediaQuality.ORIGINAL -> return original
        }
        return (original * ratio).toLong()
    }
}
