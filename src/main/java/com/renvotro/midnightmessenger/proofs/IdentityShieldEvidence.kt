/*
 * Snapshot of connection status, account commitment and credential records; defaults give empty
 * records and no check time.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Instant

data class IdentityShieldEvidence(
    val connection: VerificationConnection,
    val accountCommitment: ByteArray = ByteArray(0),
    val records: List<PrivateCredentialRecord> = emptyList(),
    val checkedAt: Instant? = null,
)
