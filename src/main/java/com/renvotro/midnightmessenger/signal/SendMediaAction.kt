package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Send media action. Returns the send error, or null on success.
 */
internal suspend fun sendMediaAction(
    context: Context,
    peerAccountId: String,
    media: PreparedMedia
): String? = SignalMessaging.sendMedia(context, peerAccountId, media, null)
