package com.renvotro.midnightmessenger.signal

/**
 * The resources a call holds; [offMain] marks those whose work runs off the main thread.
 */
enum class CallResource(val offMain: Boolean) {
    LOCAL_MEDIA(offMain = true), LIVEKIT_ROOM(offMain = true),
    DIRECT_CALL(offMain = true), TOR_FORWARDER(offMain = true),
    /**
     * Only the first four resources run off the main thread. These four stay on it.
     */
    TONES(offMain = false),
    TELECOM(offMain = false), RING_NOTIFICATION(offMain = false), MEDIA_KEY(offMain = false),
}
