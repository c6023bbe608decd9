package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Send media action with an auto-delete timer. Returns the send error, or null on success.
 */
internal suspend fun sendMediaExpiringAction(
    context: Context,
    peerAccountId: String,
    media: PreparedMedia
): String? = SignalMessaging.sendMedia(context, peerAccountId, media, null, disappearAfter = 86_400)
