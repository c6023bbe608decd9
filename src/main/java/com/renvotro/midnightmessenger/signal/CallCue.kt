package com.renvotro.midnightmessenger.signal

/** a sound cue for a call event: its raw resource name and playback volume. */
enum class CallCue(val raw: String, val volume: Float = 1f) {
    CONNECT("ms_call_connect"),
    END("ms_call_end"),
    BUSY("ms_call_busy"),
    UNAVAILABLE("ms_call_unavailable"),
    /**
     * the reconnect and pick-up cues reuse the connect and unavailable sounds, set apart only by a
     * quieter volume.
     */
    RECONNECTING("ms_call_unavailable", volume = 0.35f),
    RECONNECTED("ms_call_connect", volume = 0.25f),
    PICK_UP("ms_call_connect", volume = 0.30f),
}
