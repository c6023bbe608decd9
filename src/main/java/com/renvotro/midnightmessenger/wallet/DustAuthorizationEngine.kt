/*
 * Maps a policy and a request to a decision by checking, in order, contract recognition, action
 * kind, the policy switch, then the per-action and daily limits.
 */
package com.renvotro.midnightmessenger.wallet

object DustAuthorizationEngine {
    /**
     * Only these proof and disclosure actions can be approved without biometrics.
     */
    private val autoApprovable = setOf(
        SelectivePrivacyAction.HUMAN_PROOF,
        SelectivePrivacyAction.AGE_PROOF,
        SelectivePrivacyAction.GROUP_MEMBERSHIP_PROOF,
        SelectivePrivacyAction.PERSONA_DISCLOSURE,
    )

    fun decide(
        policy: DustAuthorizationPolicy,
        request: DustAuthorizationRequest,
    ): DustAuthorizationDecision = when {
        !request.recognizedContract ->
            DustAuthorizationDecision.RequireBiometric("Unrecognized contract")
        request.action !in autoApprovable ->
            DustAuthorizationDecision.RequireBiometric("Sensitive or unusual action")
        !policy.automaticApprovalEnabled ->
            DustAuthorizationDecision.RequireBiometric("Automatic approval disabled")
        request.amount > policy.perActionLimit ->
            DustAuthorizationDecision.RequireBiometric("Above per-action limit")
        // The first test keeps the subtraction from going below zero; with dailyLimit 100 and
        // spentToday 70, amount 30 is approved and 31 asks for biometrics.
        request.spentToday <= policy.dailyLimit && request.amount <= policy.dailyLimit - request.spentToday ->
            DustAuthorizationDecision.AutoApprove
        else ->
            DustAuthorizationDecision.RequireBiometric("Above daily limit")
    }
}
