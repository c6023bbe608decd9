package com.renvotro.midnightmessenger.calling

/**
 * The encoder profiles for calls.
 */
object CallMediaProfile {

    class Video(val width: Int, val height: Int, val fps: Int, val maxBitrate: Int)

    /** 540p30 for a call between two people. */
    val ONE_TO_ONE: Video = Video(960, 540, 30, 1_000_000)

    /**
     * Same size as ONE_TO_ONE, but with 24 fps and a 600,000 bitrate instead of 30 and 1,000,000.
     */
    val GROUP: Video = Video(960, 540, 24, 600_000)

    fun video(group: Boolean): Video = if (group) GROUP else ONE_TO_ONE

    const val AUDIO_BITRATE: Int = 32_000

    const val AUDIO_DTX: Boolean = true

    const val AUDIO_RED: Boolean = true
}
