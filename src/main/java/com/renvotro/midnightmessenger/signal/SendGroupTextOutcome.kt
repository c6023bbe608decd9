/*
 * Captures all inputs for a group text send and forwards them to the group text sender in one
 * call.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.signalpilot.TranslationMark

class SendGroupTextOutcome(
    private val app: Context,
    private val groupId: String,
    private val outgoing: String,
    private val reply: ChatEntry?,
    private val mentionIds: List<String>,
    private val fx: MessageEffect?,
    private val translated: Pair<String, TranslationMark>?,
    private val sendOriginal: Boolean,
) {

    /**
     * Only the mark half of the translated pair is passed on and its text is dropped; a null pair
     * passes null.
     */
    suspend fun invoke() = SignalMessaging.sendGroupText(
        app, groupId, outgoing, reply,
        mentionIds,
        fx,
        translated?.second,
        sendOriginal,
    )
}
