/*
 * Broadcast channel permissions; the defaults hide subscribers, allow reactions and disable
 * comments.
 */
package com.renvotro.midnightmessenger.messaging

data class ChannelPermissions(
    val subscriberListPrivate: Boolean = true,
    val reactionsEnabled: Boolean = true,
    val commentsEnabled: Boolean = false
)
