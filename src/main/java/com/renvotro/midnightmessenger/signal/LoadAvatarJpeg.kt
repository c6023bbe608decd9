package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a picked image into an avatar JPEG, or null when it fails. */
internal suspend fun loadAvatarJpeg(context: Context, uri: Uri): ByteArray? =
    withContext(Dispatchers.IO) {
        // Any exception while reading or encoding becomes null instead of reaching the caller.
        runCatching { SignalMediaPrep.avatar(context, uri) }.getOrNull()
    }
