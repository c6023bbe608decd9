/*
 * Closes the message history session when a Compose DisposableEffect leaves composition or
 * restarts because its keys changed.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.DisposableEffectResult

import com.renvotro.midnightmessenger.data.MessageHistorySession

class HistoryDisposable(private val history: MessageHistorySession) : DisposableEffectResult {
    override fun dispose() {
        history.close()
    }
}
