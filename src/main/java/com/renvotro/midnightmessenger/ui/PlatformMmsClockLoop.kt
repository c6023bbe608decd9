/*
 * Writes the current wall-clock time into the shared state, then repeats every 30 seconds while
 * active; when not active it writes once and returns.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import kotlinx.coroutines.delay

internal suspend fun platformMmsClockLoop(active: Boolean, nowState: MutableLongState) {
    var now by nowState
    while (true) {
        now = System.currentTimeMillis()
        if (!active) return
        delay(30_000)
    }
}
