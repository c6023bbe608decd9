/*
 * Turns raw identity evidence into an IdentityShieldState and predicts when that state could next
 * change. evaluate first checks the connection, the check time and the length of the account
 * commitment. It then keeps only records bound to this account whose issuer category matches their
 * assurance level, and picks the newest photo, adult, government ID and verified-human records.
 * nextChangeAt uses the same ten-minute window, so a caller can run evaluate again at the instant
 * it returns.
 */
package com.renvotro.midnightmessenger.proofs

import java.security.MessageDigest
import java.time.Duration
import java.time.Instant

object IdentityShieldPolicy {
    /**
     * Evidence is current only while now is before checkedAt plus this window; at exactly ten
     * minutes after checkedAt, evaluate already reports NEEDS_REFRESH.
     */
    val freshness: Duration = Duration.ofMinutes(10)

    fun evaluate(evidence: IdentityShieldEvidence, now: Instant): IdentityShieldState {
        if (evidence.connection != VerificationConnection.CURRENT) {
            return IdentityShieldState(evidence.connection)
        }
        val checkedAt = evidence.checkedAt
        // A future check time, a stale check or a commitment that is not 32 bytes each turns a
        // CURRENT connection into NEEDS_REFRESH, and no credential details are returned.
        if (
            checkedAt == null ||
            checkedAt.isAfter(now) ||
            checkedAt.plus(freshness).isAfter(now).not() ||
            evidence.accountCommitment.size != 32
        ) {
            return IdentityShieldState(VerificationConnection.NEEDS_REFRESH)
        }

        // An id seen more than once is dropped entirely rather than de-duplicated, so two records
        // that share an id both vanish from sameAccount.
        val duplicateCredentialIds = evidence.records
            .groupingBy { it.credentialId }
            .eachCount()
            .filterValues { it > 1 }
            .keys
        // A record counts only if all of these hold: its 32-byte subject commitment equals the
        // account's under MessageDigest.isEqual, it was not issued after now, and its expiry is
        // later than its issue time. Its assurance level must also come from the one issuer
        // category paired with it.
        val sameAccount = evidence.records.filter { record ->
            record.credentialId.isNotBlank() &&
                record.credentialId !in duplicateCredentialIds &&
                record.subjectCommitment.size == 32 &&
                MessageDigest.isEqual(record.subjectCommitment, evidence.accountCommitment) &&
                record.issuedAt.isAfter(now).not() &&
                record.expiresAt.isAfter(record.issuedAt) &&
                when (record.assuranceLevel) {
                    AssuranceLevel.CERTIFIED_ID -> {
                        record.issuerCategory == IssuerCategory.CERTIFIED_PROVIDER
                    }
                    AssuranceLevel.ORGANIZATION -> {
                        record.issuerCategory == IssuerCategory.APPROVED_ORGANIZATION
                    }
                    AssuranceLevel.COMMUNITY -> {
                        record.issuerCategory == IssuerCategory.COMMUNITY_NETWORK
                    }
                }
        }
        val photo = sameAccount.healthOf(now, setOf(CredentialKind.PHOTO), certifiedOnly = true)
        val adult = sameAccount.healthOf(
            now = now,
            kinds = setOf(CredentialKind.AGE_18_PLUS, CredentialKind.AGE_21_PLUS),
            certifiedOnly = true,
        )
        val governmentId = sameAccount.healthOf(
            now = now,
            kinds = setOf(CredentialKind.GOVERNMENT_ID),
            certifiedOnly = true,
        )
        // Same newest-first, revoked-wins-ties choice as healthOf, but without the certified-only
        // filter, so organization or community records can count here.
        val verifiedHuman = sameAccount
            .filter { it.kind == CredentialKind.VERIFIED_HUMAN }
            .maxWithOrNull(
                compareBy<PrivateCredentialRecord> { it.issuedAt }
                    // At equal issue times, a revoked record ranks above an unrevoked one.
                    .thenBy { it.revokedAt != null },
            )
        // A current government ID gives CERTIFIED_ID outright. Otherwise a current verified-human
        // record lends its own level; for example, an ACTIVE COMMUNITY record yields COMMUNITY.
        // With neither, the trust level is null.
        val trustLevel = when {
            IdentityShieldState.current(governmentId) -> AssuranceLevel.CERTIFIED_ID
            verifiedHuman != null &&
                IdentityShieldState.current(
                    CredentialLifecyclePolicy.health(verifiedHuman, now),
                ) -> verifiedHuman.assuranceLevel
            else -> null
        }

        return IdentityShieldState(
            connection = VerificationConnection.CURRENT,
            trustLevel = trustLevel,
            photo = photo,
            adult = adult,
            governmentId = governmentId,
        )
    }

    /**
     * Returns the earliest future instant among the freshness deadline, each record's expiry and
     * the point thirty days before it. It scans all records, not only those kept by evaluate. For
     * example, with checkedAt 12:00, now 12:05 and one record expiring in 20 days, the renewal
     * point is already past, so 12:10 is returned.
     */
    fun nextChangeAt(evidence: IdentityShieldEvidence, now: Instant): Instant? {
        if (evidence.connection != VerificationConnection.CURRENT) return null
        val checkedAt = evidence.checkedAt ?: return null
        val freshnessChange = checkedAt.plus(freshness)
        if (freshnessChange.isAfter(now).not()) return null
        val expiryAndRenewal = evidence.records.flatMap {
            listOf(it.expiresAt, it.expiresAt.minus(Duration.ofDays(30)))
        }
        return (listOf(freshnessChange) + expiryAndRenewal)
            .filter { it.isAfter(now) }
            .minOrNull()
    }

    /**
     * Picks the newest matching record, preferring a revoked one at equal issue times, and passes
     * it, or null when nothing matches, to CredentialLifecyclePolicy.health.
     */
    private fun List<PrivateCredentialRecord>.healthOf(
        now: Instant,
        kinds: Set<CredentialKind>,
        certifiedOnly: Boolean,
    ): CredentialHealth {
        val record = filter { it.kind in kinds && (!certifiedOnly || it.assuranceLevel == AssuranceLevel.CERTIFIED_ID) }
            .maxWithOrNull(
                compareBy<PrivateCredentialRecord> { it.issuedAt }
                    // At equal issue times, a revoked record ranks above an unrevoked one.
                    .thenBy { it.revokedAt != null },
            )
        return CredentialLifecyclePolicy.health(record, now)
    }
}
