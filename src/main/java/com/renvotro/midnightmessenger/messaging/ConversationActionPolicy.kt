/*
 * Checks the rules in order and returns the first one that fails, or ALLOW if none fail.
 */
package com.renvotro.midnightmessenger.messaging

object ConversationActionPolicy {

    fun evaluate(context: ConversationActionContext): ConversationActionDecision = when {
        // Availability is checked first, so an unavailable message gives MESSAGE_UNAVAILABLE for
        // every action.
        !context.messageStillAvailable -> ConversationActionDecision.MESSAGE_UNAVAILABLE
        // Ownership is checked before the edit window, so a non-owner gets OWNER_REQUIRED even
        // after the window ends.
        context.action == ConversationAction.EDIT && !context.actorOwnsMessage -> {
            ConversationActionDecision.OWNER_REQUIRED
        }

        // The window closes at its exact end: a message created at 10:00 with a 15-minute window
        // cannot be edited at 10:15.
        context.action == ConversationAction.EDIT &&
            context.now >= context.messageCreatedAt + context.editWindow -> {
            ConversationActionDecision.EDIT_WINDOW_CLOSED
        }

        context.action == ConversationAction.PIN && context.actorRole !in setOf(
            GroupRole.OWNER,
            GroupRole.ADMIN,
            GroupRole.MODERATOR
        ) -> ConversationActionDecision.ADMIN_REQUIRED

        context.action == ConversationAction.FORWARD && !context.forwardingAllowed -> {
            ConversationActionDecision.FORWARDING_DISABLED
        }

        else -> ConversationActionDecision.ALLOW
    }
}
