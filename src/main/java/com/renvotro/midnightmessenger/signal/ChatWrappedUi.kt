package com.renvotro.midnightmessenger.signal

/**
 * Builds the recap slides for a chat or group from its conversation, or null when there
 * is nothing to recap. The start date is formatted for the device locale and senders
 * other than [me] are named by their contact title, falling back to [aMember].
 */
internal fun buildChatSlides(
    group: Boolean,
    groupId: String,
    chatId: String,
    me: String,
    name: String,
    words: ResourceWords,
    you: String,
    aMember: String,
): List<ChatWrapped.Slide>? {
    // Messages that wrappedMsg maps to null are dropped and never counted.
    val msgs = (if (group) SignalMessaging.groupConversation(groupId)
    else SignalMessaging.conversation(chatId))
        .mapNotNull { it.wrappedMsg(me) }
    // A null result means nothing to recap, and the function returns before any date formatting.
    val c = ChatWrapped.build(msgs, java.time.ZoneId.systemDefault(), System.currentTimeMillis())
        ?: return null
    val shownSince = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
        .format(java.util.Date(c.firstAt))
    // Only the sender equal to me reads as you; an unknown contact falls back to aMember.
    return ChatWrapped.slides(c, name, group, shownSince, words) { known ->
        if (known == me) you else SignalMessaging.contact(known)?.contactTitle(false) ?: aMember
    }
}
