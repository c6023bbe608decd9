package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.renvotro.midnightmessenger.signalpilot.ChatBackup

/** Open the picked backup with the key, import it, and zero the key and the plaintext afterwards. */
internal suspend fun restoreBackup(
    key: ByteArray,
    context: Context,
    fileState: MutableState<ByteArray?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    restoredState: MutableState<Int?>,
) {
    val opened = withContext(Dispatchers.Default) { openBackup(key, fileState) }
    // Wiped before the result is checked, so both the success and failure paths clear the key.
    key.fill(0)
    val plaintext =
        opened.getOrNull()
            ?: run {
                errorState.value =
                    opened.exceptionOrNull()?.message ?: context.getString(R.string.onb_backup_wrong_code)
                // Busy is cleared on this early exit too.
                busyState.value = false
                return
            }

    val imported = SignalMessaging.importBackup(context, plaintext)
    // Wiped whether the import succeeded or failed.
    plaintext.fill(0)

    imported.onSuccess { restoredState.value = it }
    imported.exceptionOrNull()?.let { errorState.value = it.message }
    busyState.value = false
}

/** Decrypts the picked backup file with [key]; no file, or a wrong key, is a failure. */
private fun openBackup(key: ByteArray, fileState: MutableState<ByteArray?>): Result<ByteArray> {
    val file = fileState.value ?: return Result.failure(IllegalStateException())
    return runCatching { ChatBackup.open(key, file) }
}
