package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * The chat screen's message context as one bundle: the entry list, a sender-name resolver and the
 * optional reply/edit actions.
 */
class ChatMediaContext(
    val entries: List<ChatEntry>,
    val senderName: (ChatEntry) -> String,
    val onReply: ((ChatEntry) -> Unit)?,
    val onEdit: ((ChatEntry) -> Unit)?,
    /** Whether swipe-to-reply is enabled. */
    val swipe: Boolean = true,
)
