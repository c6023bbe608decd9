/*
 * Holds an issued verified-human credential with its commitment bytes, its validity window from
 * issuedAt to expiresAt, and its revocation handle.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Instant

data class VerifiedHumanCredential(
    val issuerId: IssuerId,
    val verificationPath: VerificationPath,
    val assuranceLevel: AssuranceLevel,
    val subjectCommitment: ByteArray,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val revocationHandle: ByteArray
)
