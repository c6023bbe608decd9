/*
 * Derives and changes the status of inbox proof requests against a clock passed in by the caller.
 * Each decision starts from effectiveStatus, so an expired quote counts as expired without the
 * stored status being rewritten. Changes return a copied item inside a transition, or a rejection
 * reason.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Duration
import java.time.Instant

object ProofRequestLifecycle {
    /**
     * A PENDING item whose quote expiresAt is at or before now reads as EXPIRED, so expiresAt
     * equal to now already counts as expired.
     */
    fun effectiveStatus(item: ProofRequestInboxItem, now: Instant): ProofRequestStatus = when {
        item.status == ProofRequestStatus.PENDING && !item.quote.expiresAt.isAfter(now) ->
            ProofRequestStatus.EXPIRED
        else -> item.status
    }

    fun decline(item: ProofRequestInboxItem, now: Instant): ProofRequestTransition =
        if (effectiveStatus(item, now) == ProofRequestStatus.PENDING) {
            ProofRequestTransition.Updated(item.copy(status = ProofRequestStatus.DECLINED))
        } else {
            ProofRequestTransition.Rejected("Only a pending request can be declined")
        }

    fun approveAfterAuthorization(
        item: ProofRequestInboxItem,
        authorization: PrivateProofDecision,
        now: Instant,
    ): ProofRequestTransition {
        // Because status is checked before the authorization is touched, a Ready decision is not
        // consumed for a request that is expired, declined or already approved.
        if (effectiveStatus(item, now) != ProofRequestStatus.PENDING) {
            return ProofRequestTransition.Rejected("Proof request is no longer pending")
        }
        return when (authorization) {
            // A ready authorization is single-use and must match this request's quote
            is PrivateProofDecision.Ready -> if (authorization.consumeFor(item.quote, now)) {
                ProofRequestTransition.Updated(item.copy(status = ProofRequestStatus.APPROVED))
            } else {
                ProofRequestTransition.Rejected("Authorization does not match this request or was already used")
            }
            is PrivateProofDecision.NeedsConsent -> ProofRequestTransition.Rejected("Review and consent are required")
            is PrivateProofDecision.NeedsBiometric -> ProofRequestTransition.Rejected("Biometric approval is required")
            is PrivateProofDecision.Blocked -> ProofRequestTransition.Rejected(authorization.reason)
        }
    }

    fun countdownLabel(item: ProofRequestInboxItem, now: Instant): String {
        // Negative remaining time is clamped to zero, and Duration.seconds drops fractions, so
        // less than one second left shows "Expired".
        val totalSeconds = Duration.between(now, item.quote.expiresAt).seconds.coerceAtLeast(0L)
        if (totalSeconds == 0L) return "Expired"
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        // From one hour upward the seconds are dropped: 3725 s gives 62 minutes, shown as 1h 2m,
        // while 125 s shows 2m 5s.
        return if (minutes >= 60) {
            "Expires in ${minutes / 60}h ${minutes % 60}m"
        } else {
            "Expires in ${minutes}m ${seconds}s"
        }
    }

    /**
     * Counts by effective status, so items stored as PENDING but past expiry are left out.
     */
    fun pendingCount(items: List<ProofRequestInboxItem>, now: Instant): Int =
        items.count { effectiveStatus(it, now) == ProofRequestStatus.PENDING }
}
