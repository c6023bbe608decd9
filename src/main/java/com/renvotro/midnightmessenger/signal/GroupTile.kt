package com.renvotro.midnightmessenger.signal

import io.livekit.android.room.track.VideoTrack

/** One tile in a group call. */
data class GroupTile(val id: String, val video: VideoTrack?, val reconnecting: Boolean = false) {
    /**
     * The local user's tile is told apart from the others by the fixed id ME.
     */
    companion object {
        /** GroupTile id used for the local user. */
        const val ME = "@me"
    }
}
