package com.renvotro.midnightmessenger.calling

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Which watch-together video is open right now, if any.
 */
object WatchVideoState {
    /**
     * Writes go through open and close, and observers get the read-only view.
     */
    private val now = MutableStateFlow<WatchLink.Media?>(null)
    val media: StateFlow<WatchLink.Media?> = now

    /** Open [m], minimising the call bubble if a call is live. */
    fun open(m: WatchLink.Media, callLive: Boolean) {
        now.value = m
        // The media is published before the bubble is minimised.
        if (callLive) CallBubbleState.minimise()
    }

    fun close() {
        now.value = null
    }
}
