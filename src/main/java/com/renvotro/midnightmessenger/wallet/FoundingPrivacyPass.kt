/*
 * A commitment-keyed pass with a status, a sponsorship end time and an optional estimate of
 * remaining proof actions.
 */
package com.renvotro.midnightmessenger.wallet

import java.time.Instant

data class FoundingPrivacyPass(
    val anonymousHumanCommitment: ByteArray,
    val status: FoundingPassStatus,
    val sponsoredUntil: Instant,
    val proofActionsRemainingEstimate: Int?,
)
