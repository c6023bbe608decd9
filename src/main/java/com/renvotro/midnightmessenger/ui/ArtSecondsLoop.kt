package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.delay

// Advances [seconds] with the frame clock, resuming from its current value, about every 33 ms.
internal suspend fun artSecondsLoop(seconds: MutableFloatState) {
  var start = withFrameMillis { it }
  // Backdates start by elapsed seconds, so 2.5 resumes at 2.5 instead of zero.
  start -= (seconds.floatValue * 1000L).toLong()
  while (true) {
    withFrameMillis { time -> seconds.floatValue = (time - start) / 1000f }
    delay(33)
  }
}
