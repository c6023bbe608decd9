/*
 * Exercises the identity shield, dating eligibility and proof authorization against a fixed clock
 * and subject commitment. Helpers build credential records, shield results, a ready
 * preview-network wallet and a proof quote. decide() runs PrivateProofAuthorizationEngine on a
 * quote, and ProofRequestLifecycle turns its decision into inbox transitions. The tests cover what
 * makes evidence count, what blocks or holds a user-paid proof, and that an approval applies once
 * and only to its own quote.
 */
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
    /**
     * A fixed instant, so every expiry, issue and freshness comparison is the same on every run.
     */
    private val now = Instant.parse("2026-12-16T12:00:00Z")
    /**
     * The holder's subject commitment. Records get a copy, and one with a different commitment is
     * foreign.
     */
    private val me = ByteArray(32) { 7 }

    /**
     * Defaults: a certified-ID record from a certified provider, issued ten days before now,
     * expiring 200 days after, not revoked.
     */
    private fun record(
        kind: CredentialKind, id: String = kind.name, expiresIn: Duration = Duration.ofDays(200),
        issuedAt: Instant = now.minus(Duration.ofDays(10)), revokedAt: Instant? = null,
        level: AssuranceLevel = AssuranceLevel.CERTIFIED_ID, issuer: IssuerCategory = IssuerCategory.CERTIFIED_PROVIDER,
    ) = PrivateCredentialRecord(id, kind, level, issuer, me.copyOf(), issuedAt, now.plus(expiresIn), revokedAt)

    /**
     * The default check time of a minute ago is fresh. The second test passes a time exactly
     * freshness old.
     */
    private fun shield(vararg records: PrivateCredentialRecord, checkedAt: Instant = now.minusSeconds(60)) =
        IdentityShieldPolicy.evaluate(
            IdentityShieldEvidence(VerificationConnection.CURRENT, me.copyOf(), records.toList(), checkedAt), now,
        )

    private val wallet = MidnightWalletSnapshot(
        MidnightConnectionPhase.READY, WalletDataOrigin.OFFICIAL_WALLET_SDK, WalletNetwork.PREVIEW, true,
        BigDecimal.TEN, BigDecimal.TEN, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.ONE, now.minusSeconds(10), "ok",
    )

    /**
     * A 50-micro age proof on the preview network, valid for 300 s, whose default summary line the
     * engine accepts.
     */
    private fun quote(payer: ProofPayer, summary: List<String> = listOf("Over 18: yes")) = PrivateProofQuote(
        "q1", SelectivePrivacyAction.AGE_PROOF, ProofPurpose.COMMUNITY_ACCESS, payer, DustMicros(50), true,
        WalletNetwork.PREVIEW, now.plusSeconds(300), ByteArray(16) { 1 }, summary,
    )

    /**
     * The policy and the DustMicros(0) argument stay fixed, so consent and biometric are the only
     * inputs the tests vary.
     */
    private fun decide(quote: PrivateProofQuote, consent: Boolean, biometric: Boolean = false) =
        PrivateProofAuthorizationEngine.decide(
            PrivateProofAuthorization(quote, wallet, DustAuthorizationPolicy(), DustMicros(0), consent, biometric, now),
        )

    @Test
    fun currentCertifiedChecksCompleteTheShieldAndASponsoredProofIsApprovedOnce() {
        val state = shield(record(CredentialKind.PHOTO), record(CredentialKind.AGE_18_PLUS), record(CredentialKind.GOVERNMENT_ID))
        assertTrue(state.complete)
        // Current photo, age and government-ID records together score 5 points and complete the
        // shield.
        assertEquals(5, state.points)
        assertEquals("Identity checks complete", state.title)

        val request = ProofRequestInboxItem(
            "r1", ProofRequester("Club", "club.example", true), quote(ProofPayer.FOUNDING_SPONSOR), now, ProofRequestStatus.PENDING,
        )
        // Without consent the engine answers NeedsConsent with the quote's summary lines.
        assertEquals(PrivateProofDecision.NeedsConsent(listOf("Over 18: yes")), decide(request.quote, consent = false))
        // A founding-sponsor quote is Ready with consent alone. No biometric is asked for.
        val ready = decide(request.quote, consent = true)
        val approved = ProofRequestLifecycle.approveAfterAuthorization(request, ready, now)
        assertEquals(ProofRequestStatus.APPROVED, (approved as ProofRequestTransition.Updated).item.status)
        // A second approval with the same request and decision is rejected.
        assertTrue(ProofRequestLifecycle.approveAfterAuthorization(request, ready, now) is ProofRequestTransition.Rejected)
        // At the quote's expiry, now plus 300 s, the request no longer counts as pending.
        assertEquals(0, ProofRequestLifecycle.pendingCount(listOf(request), now.plusSeconds(300)))
    }

    @Test
    fun evidenceThatIsStaleForeignDuplicatedOrFromTheWrongIssuerNeverCounts() {
        // A check time exactly freshness old already needs a refresh.
        assertEquals(VerificationConnection.NEEDS_REFRESH,
            shield(record(CredentialKind.PHOTO), checkedAt = now.minus(IdentityShieldPolicy.freshness)).connection)
        val foreign = record(CredentialKind.GOVERNMENT_ID).copy(subjectCommitment = ByteArray(32) { 9 })
        val copied = listOf(record(CredentialKind.PHOTO, id = "same"), record(CredentialKind.AGE_18_PLUS, id = "same"))
        val community = record(CredentialKind.GOVERNMENT_ID, issuer = IssuerCategory.COMMUNITY_NETWORK)
        // A foreign commitment, a community issuer and two records sharing one id: none count, so
        // there is no trust level and no points.
        val state = shield(foreign, community, *copied.toTypedArray())
        assertEquals(null, state.trustLevel)
        assertEquals(0, state.points)
        // A newer revoked record hides an older active one.
        val renewed = shield(record(CredentialKind.PHOTO, id = "old"),
            record(CredentialKind.PHOTO, id = "new", issuedAt = now.minusSeconds(60), revokedAt = now.minusSeconds(30)))
        assertEquals(CredentialHealth.REVOKED, renewed.photo)

        val adult = record(CredentialKind.AGE_18_PLUS)
        // A photo expiring in three days still passes. With the third record null, no
        // government-ID badge is offered.
        val dating = DatingVerificationPolicy.evaluate(
            DatingVerificationEligibility(record(CredentialKind.PHOTO, expiresIn = Duration.ofDays(3)), adult, null), now)
        assertEquals(DatingVerificationDecision.Eligible(governmentIdBadgeAvailable = false), dating)
        assertTrue(DatingVerificationPolicy.evaluate(DatingVerificationEligibility(null, adult, null), now)
            is DatingVerificationDecision.Paused)
    }

    @Test
    fun aProofTheUserPaysForIsBlockedOrAskedForBiometricsUnlessEveryCheckHolds() {
        fun blocked(decision: PrivateProofDecision) = (decision as PrivateProofDecision.Blocked).reason
        // With the user paying, a proof the organization requires is blocked.
        assertEquals("Required organization proofs must be paid by the requester",
            blocked(decide(quote(ProofPayer.USER_WALLET).copy(purpose = ProofPurpose.ORGANIZATION_REQUIRED), consent = true)))
        // A quote whose expiresAt equals now is already expired.
        assertEquals("Proof quote expired", blocked(decide(quote(ProofPayer.USER_WALLET).copy(expiresAt = now), consent = true)))
        assertEquals("Disclosure preview is missing or unsupported",
            blocked(decide(quote(ProofPayer.USER_WALLET, listOf("Birth Date shared")), consent = true)))
        // With every check passing, a user-paid proof still needs biometrics, because automatic
        // approval is off.
        assertEquals(PrivateProofDecision.NeedsBiometric("Automatic approval disabled"),
            decide(quote(ProofPayer.USER_WALLET), consent = true))
        val approved = decide(quote(ProofPayer.USER_WALLET), consent = true, biometric = true)
        // With biometrics it is Ready, and the user pays the quote's full 50 micros.
        assertEquals(DustMicros(50), (approved as PrivateProofDecision.Ready).userCost)
        // An approval is bound to its own quote.
        val other = ProofRequestInboxItem("r2", ProofRequester("Club", "club.example", true),
            quote(ProofPayer.USER_WALLET).copy(quoteId = "q2"), now, ProofRequestStatus.PENDING)
        // The approval was made for quote q1, so applying it to a request carrying q2 is rejected.
        assertTrue(ProofRequestLifecycle.approveAfterAuthorization(other, approved, now) is ProofRequestTransition.Rejected)
        // Declining at the quote's expiry time is rejected too.
        assertTrue(ProofRequestLifecycle.decline(other, now.plusSeconds(300)) is ProofRequestTransition.Rejected)
    }
}
