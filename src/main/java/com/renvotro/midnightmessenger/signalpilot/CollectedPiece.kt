package com.renvotro.midnightmessenger.signalpilot

/** One share piece collected from [from] for the set [setId]. */
class CollectedPiece(
    val from: String, val setId: String, val index: Int, val threshold: Int, val count: Int,
    val share: ByteArray,
)
