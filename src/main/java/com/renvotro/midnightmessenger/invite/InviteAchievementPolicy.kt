/*
 * Checks an activation receipt against the current achievement state, then folds an accepted one
 * into a new state with an updated count, ids and badges.
 */
package com.renvotro.midnightmessenger.invite

object InviteAchievementPolicy {
    fun evaluate(
        receipt: PrivateActivationReceipt,
        expectedInviterCommitment: ByteArray,
        activatedUserCommitment: ByteArray,
        issuerSignatureValid: Boolean,
        state: InviteAchievementState
    ): AchievementDecision = when {
        // Checked first, so a replayed receipt reports DUPLICATE even when its signature is bad.
        receipt.activationId in state.processedActivationIds -> AchievementDecision.DUPLICATE
        !issuerSignatureValid -> AchievementDecision.INVALID_ISSUER
        !receipt.inviterCommitment.contentEquals(expectedInviterCommitment) -> AchievementDecision.WRONG_INVITER
        // Reached only when the inviter matches, so this catches a user inviting themselves.
        receipt.inviterCommitment.contentEquals(activatedUserCommitment) -> AchievementDecision.SELF_REFERRAL
        else -> AchievementDecision.ACCEPT
    }

    fun applyAccepted(
        receipt: PrivateActivationReceipt,
        state: InviteAchievementState
    ): InviteAchievementState {
        val activations = state.confirmedActivations + 1
        return state.copy(
            confirmedActivations = activations,
            processedActivationIds = state.processedActivationIds + receipt.activationId,
            earnedBadges = InviteBadge.entries.filterTo(linkedSetOf()) { activations >= it.threshold }
        )
    }
}
