package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.Contact

/**
 * Star toggle for the chat. Failures are caught and ignored.
 */
suspend fun toggleFavouriteChat(
    context: Context,
    peerAccountId: String,
    contact: Contact?,
    name: String,
) {
    val selfHand = peerAccountId
    // Null when there is no contact.
    val otherHand = contact?.let { it.username }
    val pin = name
    // Exceptions from toggle are swallowed, so callers get no failure signal.
    runCatching {
        ChatFavourite.toggle(context, selfHand, otherHand, pin)
    }
}
