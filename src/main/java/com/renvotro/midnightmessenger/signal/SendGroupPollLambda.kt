/*
 * Holds a context and group id so a poll can be sent to that group by passing only its question,
 * options and settings.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

class SendGroupPollLambda(
    private val context: Context,
    private val groupId: String,
) {

    suspend fun invoke(question: String, options: List<String>, multiSelect: Boolean, effectNumber: Long?): String? {
        return SignalMessaging.sendGroupPoll(context, groupId, question, options, multiSelect, effectNumber)
    }
}
