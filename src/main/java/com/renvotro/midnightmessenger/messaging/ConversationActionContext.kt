/*
 * Carries everything ConversationActionPolicy.evaluate needs to judge one requested message
 * action.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Duration
import java.time.Instant

/**
 * editWindow defaults to 15 minutes and matters only for EDIT.
 */
data class ConversationActionContext(
    val action: ConversationAction,
    val actorOwnsMessage: Boolean,
    val messageStillAvailable: Boolean,
    val forwardingAllowed: Boolean,
    val actorRole: GroupRole,
    val messageCreatedAt: Instant,
    val now: Instant,
    val editWindow: Duration = Duration.ofMinutes(15)
)
