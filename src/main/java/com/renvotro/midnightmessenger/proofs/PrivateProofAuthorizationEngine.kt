/*
 * Decides whether a private proof request may go ahead. decide runs the quote through ordered
 * checks and returns at the first failure: quote validity, disclosure preview, consent, wallet
 * network and sync, then payer. Sponsor- or organization-paid quotes become Ready at zero user
 * cost. User-paid quotes must also pass the DUST freshness policy and DustAuthorizationEngine,
 * whose verdict maps to Ready, NeedsBiometric or Blocked.
 */
package com.renvotro.midnightmessenger.proofs

import com.renvotro.midnightmessenger.wallet.DustAuthorizationDecision
import com.renvotro.midnightmessenger.wallet.DustAuthorizationEngine
import com.renvotro.midnightmessenger.wallet.DustAuthorizationRequest
import com.renvotro.midnightmessenger.wallet.DustMicros
import com.renvotro.midnightmessenger.wallet.MidnightSnapshotPolicy
import com.renvotro.midnightmessenger.wallet.SelectivePrivacyAction

object PrivateProofAuthorizationEngine {
    /**
     * Only these four actions can be proved, and any other SelectivePrivacyAction is blocked
     * before any other check.
     */
    private val SUPPORTED_ACTIONS = setOf(
        SelectivePrivacyAction.HUMAN_PROOF,
        SelectivePrivacyAction.AGE_PROOF,
        SelectivePrivacyAction.GROUP_MEMBERSHIP_PROOF,
        SelectivePrivacyAction.PERSONA_DISCLOSURE
    )

    fun decide(input: PrivateProofAuthorization): PrivateProofDecision {
        val quote = input.quote
        if (quote.action !in SUPPORTED_ACTIONS) {
            return PrivateProofDecision.Blocked("Unsupported proof action")
        }
        // isAfter is strict, so an expiry equal to now counts as expired.
        if (!quote.expiresAt.isAfter(input.now)) {
            return PrivateProofDecision.Blocked("Proof quote expired")
        }
        if (!quote.recognizedContract) {
            return PrivateProofDecision.Blocked("Unrecognized proof contract")
        }
        // The commitment must be at least 16 bytes long, so a 15-byte array is blocked.
        if (quote.requestNonceCommitment.size < 16) {
            return PrivateProofDecision.Blocked("Invalid one-time proof request")
        }
        if (!ProofRequestPrivacyPolicy.safeDisclosureSummary(quote.disclosureSummary)) {
            return PrivateProofDecision.Blocked("Disclosure preview is missing or unsupported")
        }
        // Consent is asked for only after the quote has passed every check above, so NeedsConsent
        // carries a summary that the privacy policy accepted.
        if (!input.explicitConsent) {
            return PrivateProofDecision.NeedsConsent(quote.disclosureSummary)
        }
        if (input.wallet.network != quote.network || !input.wallet.isSynced) {
            return PrivateProofDecision.Blocked("Wallet is not synchronized to the requested network")
        }
        // An organization-required proof billed to the user's wallet is refused rather than
        // charged.
        if (quote.purpose == ProofPurpose.ORGANIZATION_REQUIRED && quote.payer == ProofPayer.USER_WALLET) {
            return PrivateProofDecision.Blocked("Required organization proofs must be paid by the requester")
        }
        // Sponsor- and organization-paid quotes skip the DUST checks below, and the USER_WALLET
        // branch of this when cannot be reached.
        if (quote.payer != ProofPayer.USER_WALLET) {
            return PrivateProofDecision.Ready(
                userCost = DustMicros(0L),
                approvalLabel = when (quote.payer) {
                    ProofPayer.FOUNDING_SPONSOR -> "Sponsored by your Founding Privacy Pass"
                    ProofPayer.REQUESTING_ORGANIZATION -> "Paid by the requesting organization"
                    ProofPayer.USER_WALLET -> error("Handled above")
                },
                quote = quote
            )
        }
        // Freshness is checked here; the spending check below only sees the recognized quote.
        if (!MidnightSnapshotPolicy.mayAutomaticallyUseDust(input.wallet, input.now)) {
            return PrivateProofDecision.Blocked("Fresh personal DUST capacity is unavailable")
        }
        return when (val decision = DustAuthorizationEngine.decide(
            policy = input.automaticPolicy,
            request = DustAuthorizationRequest(
                amount = quote.dustCost,
                action = quote.action,
                spentToday = input.spentToday,
                recognizedContract = quote.recognizedContract
            )
        )) {
            DustAuthorizationDecision.AutoApprove -> PrivateProofDecision.Ready(
                quote.dustCost,
                "Within your automatic DUST limit",
                quote
            )
            is DustAuthorizationDecision.RequireBiometric -> if (input.freshBiometricApproval) {
                PrivateProofDecision.Ready(quote.dustCost, "Approved with biometrics", quote)
            } else PrivateProofDecision.NeedsBiometric(decision.reason)
            is DustAuthorizationDecision.Block -> PrivateProofDecision.Blocked(decision.reason)
        }
    }
}
