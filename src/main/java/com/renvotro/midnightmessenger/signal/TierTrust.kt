package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.privacy.CellCutover
import com.renvotro.midnightmessenger.privacy.CellMoves
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.signalpilot.VerificationTiers

/**
 * Checks tier statements against the public keys the cells publish.
 */
object TierTrust {

    /**
     * The public key of [cell], from a known peer or else from the home cell's card,
     * or null if neither has one.
     */
    fun keyFor(cell: String): String? {
        // A peer's key wins over the home card, and peers without a key are skipped.
        CellCutover.peers().find { it.id == cell && it.publicKey != null }?.let { return it.publicKey }
        // The home cell's card is cached for an hour; a failed fetch is retried on the next call.
        val now = System.currentTimeMillis()
        val card = homeCard
            ?.takeIf { (issued, _) -> now - issued < HOME_CARD_TTL_MS }
            ?.second
            ?: runCatching { RelayClient(SignalMessaging.homeUrl(), null).cellInfo() }.getOrNull()
                .also { homeCard = now to it }
        // The home card only answers for its own id.
        return card?.takeIf { it.id == cell }?.publicKey
    }

    /**
     * 60 × 60,000 ms = 3,600,000 ms, one hour.
     */
    private const val HOME_CARD_TTL_MS = 60 * 60_000L

    /**
     * Volatile gives cross-thread visibility only, so concurrent callers may both fetch and the
     * last write wins.
     */
    @Volatile
    private var homeCard: Pair<Long, RelayClient.CellInfo?>? = null

    /** The tier a statement proves for [accountId], or null if it does not check out. */
    fun trusted(statement: VerificationTiers.Statement?, accountId: String): Int? =
        VerificationTiers.trusted(statement, accountId, ::keyFor, CellMoves.ED25519, System.currentTimeMillis())
}
