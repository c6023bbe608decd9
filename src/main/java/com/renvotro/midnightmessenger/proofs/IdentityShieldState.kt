/*
 * Holds one evaluated shield result and derives its display values from the connection, the trust
 * level and three credential healths. current in the companion treats both ACTIVE and RENEW_SOON
 * as valid, and complete, points and nextStep all use that rule, so a credential near renewal
 * still counts fully.
 */
package com.renvotro.midnightmessenger.proofs

data class IdentityShieldState(
    val connection: VerificationConnection,
    val trustLevel: AssuranceLevel? = null,
    val photo: CredentialHealth = CredentialHealth.NOT_VERIFIED,
    val adult: CredentialHealth = CredentialHealth.NOT_VERIFIED,
    val governmentId: CredentialHealth = CredentialHealth.NOT_VERIFIED,
) {
    /**
     * Requires a CERTIFIED_ID trust level and all three checks to be current; a certified
     * verified-human record without a current government ID does not satisfy this.
     */
    val complete: Boolean
        get() =
            connection == VerificationConnection.CURRENT &&
                trustLevel == AssuranceLevel.CERTIFIED_ID &&
                current(photo) &&
                current(adult) &&
                current(governmentId)

    /**
     * Adds the trust level's rank to one point each for a current photo and a current adult check,
     * caps the total at 4 and gives 5 only when complete. For example, a rank of 2 with both
     * checks current gives 4.
     */
    val points: Int
        get() =
            if (connection != VerificationConnection.CURRENT) {
                0
            } else {
                (
                    (trustLevel?.rank ?: 0) +
                        (if (current(photo)) 1 else 0) +
                        (if (current(adult)) 1 else 0)
                ).let { if (complete) 5 else it.coerceAtMost(4) }
            }

    val title: String
        get() =
            when {
                // NOT_CONNECTED has zero points, so it falls through to the last branch.
                connection == VerificationConnection.NEEDS_REFRESH -> "Verification needs a refresh"
                complete -> "Identity checks complete"
                points > 0 -> "Your shield is taking shape"
                else -> "Not verified yet"
            }

    val renewalNeeded: Boolean
        get() =
            listOf(photo, adult, governmentId).any { it == CredentialHealth.RENEW_SOON }

    /**
     * Connection problems come first, then completeness, then the first missing check in the order
     * photo, government ID, adult. The else branch is reached when all three are current but
     * trustLevel is not CERTIFIED_ID.
     */
    val nextStep: String
        get() =
            when {
                connection == VerificationConnection.NOT_CONNECTED ->
                    "Verification will open when the provider is connected."
                connection == VerificationConnection.NEEDS_REFRESH ->
                    "Reconnect to check your latest verification status."
                complete && renewalNeeded ->
                    "Your checks are current. A credential needs renewal soon."
                complete -> "Photo, private 18+ and government ID checks are current."
                !current(photo) -> "Next: complete or renew your photo check."
                !current(governmentId) ->
                    "Next: verify your government ID for the highest trust level."
                !current(adult) -> "Next: prove you're 18+ without showing your birth date."
                else -> "Refresh your identity verification."
            }

    companion object {
        fun notConnected(): IdentityShieldState =
            IdentityShieldState(VerificationConnection.NOT_CONNECTED)

        fun current(health: CredentialHealth): Boolean =
            setOf(CredentialHealth.ACTIVE, CredentialHealth.RENEW_SOON).contains(health)
    }
}
