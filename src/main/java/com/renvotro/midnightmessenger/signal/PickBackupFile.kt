package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read the picked file off the main thread and keep it, or report that it couldn't be read. */
internal suspend fun pickBackupFile(
    context: Context,
    uri: Uri,
    errorState: MutableState<String?>,
    fileState: MutableState<ByteArray?>,
) {
    // Reading through a content provider can block, so it runs on the IO dispatcher.
    val bytes = withContext(Dispatchers.IO) { readBackupBytes(context, uri) }
    if (bytes == null) {
        errorState.value = context.getString(R.string.onb_backup_cant_read)
    } else {
        fileState.value = bytes
        // Clears an earlier read error once a file is kept.
        errorState.value = null
    }
}
