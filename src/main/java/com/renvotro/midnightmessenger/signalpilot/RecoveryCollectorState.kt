package com.renvotro.midnightmessenger.signalpilot

/**
 * What the collector holds while pieces come in for one request.
 *
 * [setId], when not null, restricts the accepted pieces to that set.
 */
data class RecoveryCollectorState(
    val requestId: String,
    val setId: String?,
    val asked: Set<String>,
    val pieces: List<CollectedPiece> = emptyList(),
) {
    /** setId → (distinct indices held, threshold of the set). */
    fun progress(): Map<String, Pair<Int, Int>> =
        pieces.groupBy { it.setId }.mapValues { (_, held) ->
            held.distinctBy { it.index }.size to held.first().threshold
        }

    /** A set whose pieces have reached its threshold, or null if none has yet. */
    fun readySet(): String? = progress().entries
        .firstOrNull { (_, fill) -> fill.first >= fill.second }?.key
}
