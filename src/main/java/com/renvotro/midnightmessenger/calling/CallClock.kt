package com.renvotro.midnightmessenger.calling

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.delay

/**
 * Ticks [sec] with elapsed seconds read from the frame clock, continuing from
 * the value already in [sec], at most [fps] times a second.
 */
suspend fun runCallClock(sec: MutableFloatState, fps: Int) {
    // The origin is back-dated by the seconds already in sec, so a restarted clock resumes the
    // count. With sec 12.5 and a frame at 100000 ms, origin is 87500.
    val origin = withFrameMillis { it } - (sec.floatValue * 1000).toLong()
    // Writes once before the first delay, so the value is correct from the first frame.
    withFrameMillis { ms -> sec.floatValue = (ms - origin) / 1000f }
    while (true) {
        // the long floor keeps a nonsense tick rate from spinning the loop.
        delay((1000L / fps).coerceAtLeast(16))
        // Derived from frame time, not from counting ticks, so delay jitter never accumulates. At
        // 30 fps the wait is 33 ms; at 120 fps it floors to 16.
        withFrameMillis { ms -> sec.floatValue = (ms - origin) / 1000f }
    }
}
