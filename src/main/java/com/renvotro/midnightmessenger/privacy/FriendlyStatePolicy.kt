/*
 * Maps each user-facing condition to fixed English text and an optional action label.
 */
package com.renvotro.midnightmessenger.privacy

object FriendlyStatePolicy {
    fun describe(condition: UserFacingCondition): FriendlyState {
        // The when has no else branch, so a new condition will not compile until it gets a case
        // here.
        return when (condition) {
            // No case sets blocksOrdinaryCarrierMessaging, so every result keeps the false
            // default.
            UserFacingCondition.EMPTY -> FriendlyState(
                "Nothing here yet",
                "Start a conversation or accept a private invitation.",
                "New message"
            )
            UserFacingCondition.OFFLINE -> FriendlyState(
                "You're offline",
                "Chats will wait, encrypted. SMS may still work through your carrier.",
                "Try again"
            )
            // SYNCING and READY are the only cases with a null primaryAction.
            UserFacingCondition.SYNCING -> FriendlyState(
                "Securing your updates",
                "This usually takes only a moment.",
                null
            )
            UserFacingCondition.PERMISSION_NEEDED -> FriendlyState(
                "Permission needed",
                "We'll explain why before Android asks.",
                "Review"
            )
            UserFacingCondition.ACTION_REQUIRED -> FriendlyState(
                "Your attention is needed",
                "Nothing sensitive will continue automatically.",
                "Review safely"
            )
            UserFacingCondition.READY -> FriendlyState(
                "Privacy ready",
                "Protection is current.",
                null
            )
        }
    }
}
