/*
 * Decides whether a member may appear in Dating discovery by running checks in a fixed order: a
 * usable photo credential, then a certified adult-age credential. The first failing check returns
 * Paused with its message. A government ID is checked last and only sets the badge flag.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Instant

object DatingVerificationPolicy {
    fun evaluate(
        input: DatingVerificationEligibility,
        now: Instant,
    ): DatingVerificationDecision {
        val photoAvailable = CredentialLifecyclePolicy.health(input.photo, now) in
            setOf(CredentialHealth.ACTIVE, CredentialHealth.RENEW_SOON)
        if (!photoAvailable) return DatingVerificationDecision.Paused("Complete photo verification to appear in Dating discovery")

        val age = input.adultAge
        // Age must be 18+ or 21+, ID-certified and ACTIVE or RENEW_SOON; a null adultAge fails the
        // first check, since null is not in the kind set.
        val ageEligible = age?.kind in setOf(CredentialKind.AGE_18_PLUS, CredentialKind.AGE_21_PLUS) &&
            age?.assuranceLevel == AssuranceLevel.CERTIFIED_ID &&
            age != null &&
            CredentialLifecyclePolicy.health(age, now) in
            setOf(CredentialHealth.ACTIVE, CredentialHealth.RENEW_SOON)
        if (!ageEligible) return DatingVerificationDecision.Paused("A current private 18+ credential is required")

        // A missing or failing government ID never pauses eligibility: absent gives null, and ==
        // true turns that into false.
        val governmentId = input.governmentId?.let { credential ->
            credential.kind == CredentialKind.GOVERNMENT_ID &&
                credential.assuranceLevel == AssuranceLevel.CERTIFIED_ID &&
                CredentialLifecyclePolicy.health(credential, now) in
                setOf(CredentialHealth.ACTIVE, CredentialHealth.RENEW_SOON)
        } == true

        return DatingVerificationDecision.Eligible(governmentIdBadgeAvailable = governmentId)
    }
}
