package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Creates and sends a poll. [closeAt] is the optional close time.
 */
internal suspend fun sendPollAction(
    context: Context,
    peerAccountId: String,
    question: String,
    options: List<String>,
    multi: Boolean,
    closeAt: Long?
): String? = SignalMessaging.sendPoll(context, peerAccountId, question, options, multi, closeAt)
