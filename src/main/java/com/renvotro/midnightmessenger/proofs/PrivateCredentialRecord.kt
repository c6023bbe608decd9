/*
 * A privately held credential with its assurance, issuer category, subject commitment bytes,
 * validity window and optional revocation time.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Instant

data class PrivateCredentialRecord(
    val credentialId: String,
    val kind: CredentialKind,
    val assuranceLevel: AssuranceLevel,
    val issuerCategory: IssuerCategory,
    val subjectCommitment: ByteArray,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val revokedAt: Instant?
)
