package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatBackup

/** Decrypts the chosen backup file with the given key. */
private class OpenRestoredBackup(
    private val key: ByteArray,
    private val fileState: MutableState<ByteArray?>,
) {

    suspend operator fun invoke(): Result<ByteArray> = runCatching {
        // A null file throws inside runCatching, so it returns as a failure instead of crashing.
        val file = fileState.value!!
        ChatBackup.open(key, file)
    }
}
