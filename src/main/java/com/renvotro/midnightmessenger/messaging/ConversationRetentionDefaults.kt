/*
 * Conversations default to Keep, and isUserActivated is true for every retention other than Keep.
 */
package com.renvotro.midnightmessenger.messaging

object ConversationRetentionDefaults {
    val default: MessageRetention = MessageRetention.Keep

    fun isUserActivated(retention: MessageRetention): Boolean {
        return retention !is MessageRetention.Keep
    }
}
