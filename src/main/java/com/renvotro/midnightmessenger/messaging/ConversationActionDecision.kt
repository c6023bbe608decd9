/*
 * Result of ConversationActionPolicy.evaluate: ALLOW, or the first rule that blocked the action.
 */
package com.renvotro.midnightmessenger.messaging

enum class ConversationActionDecision {
    ALLOW,
    MESSAGE_UNAVAILABLE,
    OWNER_REQUIRED,
    EDIT_WINDOW_CLOSED,
    ADMIN_REQUIRED,
    FORWARDING_DISABLED
}
