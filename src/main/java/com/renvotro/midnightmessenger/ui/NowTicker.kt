/*
 * Keeps a shared clock value current by setting it at once, then every 30 seconds until the
 * coroutine is cancelled.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun tickNow(now: MutableState<Long>) {
    now.value = System.currentTimeMillis()
    while (true) {
        delay(30_000L)
        now.value = System.currentTimeMillis()
    }
}
