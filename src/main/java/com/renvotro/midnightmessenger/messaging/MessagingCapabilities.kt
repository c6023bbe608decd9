/*
 * Bundles three required numeric limits with six feature flags, each flag defaulting to true when
 * the constructor omits it.
 */
package com.renvotro.midnightmessenger.messaging

data class MessagingCapabilities(
    val maximumAttachmentBytes: Long,
    val maximumGroupMembers: Int,
    val maximumVideoCallParticipants: Int,
    val reactions: Boolean = true,
    val replies: Boolean = true,
    val editing: Boolean = true,
    val pinnedMessages: Boolean = true,
    val voiceCalls: Boolean = true,
    val videoCalls: Boolean = true
)
