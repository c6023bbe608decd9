package com.renvotro.midnightmessenger.signalpilot

/**
 * Guardian-side state: the owners this account helps, pending invites,
 * held pieces, release asks, revoked (owner, set id) pairs and the waiting period.
 */
data class GuardianSideState(
    val helping: Set<String> = emptySet(),
    val invites: List<PendingInvite> = emptyList(),
    val pieces: List<HeldPiece> = emptyList(),
    val asks: List<ReleaseAsk> = emptyList(),
    val revoked: List<Pair<String, String>> = emptyList(),
    val waitMs: Long = 172_800_000L, // 48 hours
) {
    /**
     * Returns the first held piece matching both owner and set id; with duplicate pairs, later
     * entries are never returned; null if none.
     */
    fun piece(owner: String, setId: String): HeldPiece? =
        pieces.firstOrNull { it.owner == owner && it.setId == setId }
}
