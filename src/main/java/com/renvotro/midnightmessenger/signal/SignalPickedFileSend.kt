package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

import com.renvotro.midnightmessenger.R

// Sends a picked file with its caption; any exception other than cancellation becomes the generic media-send error.
internal suspend fun sendPickedFile(
    app: Context,
    peerAccountId: String,
    media: PreparedMedia,
    caption: String?,
): String? = try {
    SignalMessaging.sendMedia(app, peerAccountId, media, caption, false)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // The exception's own message is dropped, so callers only ever see this generic text.
    app.getString(R.string.chat_media_send_failed)
}
