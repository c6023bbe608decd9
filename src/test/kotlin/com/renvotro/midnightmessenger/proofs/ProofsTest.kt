package com.renvotro.midnightmessenger.proofs

import com.renvotro.midnightmessenger.wallet.DustAuthorizationPolicy
import com.renvotro.midnightmessenger.wallet.DustMicros
import com.renvotro.midnightmessenger.wallet.MidnightConnectionPhase
import com.renvotro.midnightmessenger.wallet.MidnightWalletSnapshot
import com.renvotro.midnightmessenger.wallet.SelectivePrivacyAction
import com.renvotro.midnightmessenger.wallet.WalletDataOrigin
import com.renvotro.midnightmessenger.wallet.WalletNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant

/** The identity shield, credential lifecycle and the proof-request inbox. */
class ProofsTest {
    private val now = Instant.parse("2026-12-16T12:00:00Z")
    private val me = ByteArray(32) { 7 }

    private fun record(
        kind: CredentialKind, id: String = kind.name, expiresIn: Duration = Duration.ofDays(200),
        issuedAt: Instant = now.minus(Duration.ofDays(10)), revokedAt: Instant? = null,
        level: AssuranceLevel = AssuranceLevel.CERTIFIED_ID, issuer: IssuerCategory = IssuerCategory.CERTIFIED_PROVIDER,
    ) = PrivateCredentialRecord(id, kind, level, issuer, me.copyOf(), issuedAt, now.plus(expiresIn), revokedAt)

    private fun shield(vararg records: PrivateCredentialRecord, checkedAt: Instant = now.minusSeconds(60)) =
        IdentityShieldPolicy.evaluate(
            IdentityShieldEvidence(VerificationConnection.CURRENT, me.copyOf(), records.toList(), checkedAt), now,
        )

    private val wallet = MidnightWalletSnapshot(
        MidnightConnectionPhase.READY, WalletDataOrigin.OFFICIAL_WALLET_SDK, WalletNetwork.PREVIEW, true,
        BigDecimal.TEN, BigDecimal.TEN, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.ONE, now.minusSeconds(10), "ok",
    )

    private fun quote(payer: ProofPayer, summary: List<String> = listOf("Over 18: yes")) = PrivateProofQuote(
        "q1", SelectivePrivacyAction.AGE_PROOF, ProofPurpose.COMMUNITY_ACCESS, payer, DustMicros(50), true,
        WalletNetwork.PREVIEW, now.plusSeconds(300), ByteArray(16) { 1 }, summary,
    )

    private fun decide(quote: PrivateProofQuote, consent: Boolean, biometric: Boolean = false) =
        PrivateProofAuthorizationEngine.decide(
            PrivateProofAuthorization(quote, wallet, DustAuthorizationPolicy(), DustMicros(0), consent, biometric, now),
        )

    @Test
    fun currentCertifiedChecksCompleteTheShieldAndASponsoredProofIsApprovedOnce() {
        val state = shield(record(CredentialKind.PHOTO), record(CredentialKind.AGE_18_PLUS), record(CredentialKind.GOVERNMENT_ID))
        assertTrue(state.complete)
        assertEquals(5, state.points)
        assertEquals("Identity checks complete", state.title)

        val request = ProofRequestInboxItem(
            "r1", ProofRequester("Club", "club.example", true), quote(ProofPayer.FOUNDING_SPONSOR), now, ProofRequestStatus.PENDING,
        )
        assertEquals(PrivateProofDecision.NeedsConsent(listOf("Over 18: yes")), decide(request.quote, consent = false))
        val ready = decide(request.quote, consent = true)
        val approved = ProofRequestLifecycle.approveAfterAuthorization(request, ready, now)
        assertEquals(ProofRequestStatus.APPROVED, (approved as ProofRequestTransition.Updated).item.status)
        assertTrue(ProofRequestLifecycle.approveAfterAuthorization(request, ready, now) is ProofRequestTransition.Rejected)
        assertEquals(0, ProofRequestLifecycle.pendingCount(listOf(request), now.plusSeconds(300)))
    }
}
