/*
 * Message actions that ConversationActionPolicy checks before letting them go ahead.
 */
package com.renvotro.midnightmessenger.messaging

enum class ConversationAction {
    REPLY,
    EDIT,
    REACT,
    PIN,
    FORWARD
}
