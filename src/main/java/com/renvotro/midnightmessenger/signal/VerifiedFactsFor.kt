package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.privacy.CellMoves
import com.renvotro.midnightmessenger.signalpilot.VerifiedFacts

/**
 * The verified facts for [peerAccountId], derived from the statements on their card.
 * Signer keys are looked up through [TierTrust], checked with Ed25519, at the current time.
 */
fun verifiedFactsFor(
    statements: List<VerifiedFacts.Statement>,
    peerAccountId: String,
): Map<String, String> = VerifiedFacts.fromCard(
    statements,
    peerAccountId,
    TierTrust::keyFor,
    CellMoves.ED25519,
    System.currentTimeMillis(),
)
