package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Increments [typingTick] every two seconds until cancelled. */
internal suspend fun typingTickLoop(typingTick: MutableState<Int>) {
    // This loop has no exit; only cancelling the coroutine stops it.
    while (true) {
        delay(2_000)
        typingTick.value++
    }
}
