/*
 * Kinds of conversation; groups and broadcast channels carry their own permissions, while direct
 * chats carry none.
 */
package com.renvotro.midnightmessenger.messaging

sealed interface ConversationType {
    data object Direct : ConversationType
    data class Group(val permissions: GroupPermissions) : ConversationType
    data class BroadcastChannel(val permissions: ChannelPermissions) : ConversationType
}
