/*
 * Ticks a seconds state from frame time until cancelled.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.delay

private suspend fun stepSecondsLoop(seconds: MutableFloatState) {
    // Subtracting the stored seconds lets counting resume, so 2.5 seconds moves the base back 2500
    // ms.
    var base = withFrameMillis { it } - (seconds.floatValue * 1000).toLong()
    while (true) {
        withFrameMillis { ms -> seconds.floatValue = (ms - base) / 1000f }
        delay(33)
    }
}
