/*
 * Suspending calls, each wrapped in Result, that read the current pass (which may be null) or
 * activate one from a commitment.
 */
package com.renvotro.midnightmessenger.wallet

interface DustSponsorshipGateway {
    suspend fun currentPass(): Result<FoundingPrivacyPass?>
    suspend fun activateForVerifiedHuman(anonymousHumanCommitment: ByteArray): Result<FoundingPrivacyPass>
}
