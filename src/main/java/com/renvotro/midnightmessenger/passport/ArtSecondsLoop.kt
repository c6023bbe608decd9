package com.renvotro.midnightmessenger.passport

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.delay

/**
 * Drives the art seconds counter forward, carrying on from its current value, so the screen
 * shows a steadily running "X.Ys elapsed". Updates on a frame roughly every 33 ms.
 */
internal suspend fun artSecondsLoop(seconds: MutableFloatState) {
    // Backdates the start by the current value so counting resumes from it: 2.5 s at frame 10000
    // ms gives t0 = 7500.
    val t0 = withFrameMillis { it } - (seconds.floatValue * 1000).toLong()
    while (true) {
        withFrameMillis { now -> seconds.floatValue = (now - t0) / 1000f }
        delay(33L)
    }
}
