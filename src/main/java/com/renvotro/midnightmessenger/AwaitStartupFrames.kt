package com.renvotro.midnightmessenger

import androidx.compose.runtime.withFrameNanos

internal suspend fun awaitStartupFrames(activity: MainActivity) {
    // Waits two frames before marking the startup frame as ready.
    withFrameNanos { }
    withFrameNanos { }
    // Marked only after both frames, so it follows real rendering.
    activity.startupTimings.frameReady()
}
