package com.renvotro.midnightmessenger.signalpilot

// Call capabilities exchanged with peers.
object CallCaps {
    const val WATCH = "watch"
    val KNOWN = listOf(WATCH)
    val MINE = KNOWN

    // At most this many advertised values are read from a peer.
    const val MAX_READ = 16

    // Keeps only known capabilities; null when none remain.
    fun normalize(values: List<String>?): List<String>? {
        if (values == null) return null
        // Only the first 16 values count, so a known capability listed later is ignored;
        // duplicates collapse.
        val set = values.take(MAX_READ).toSet()
        // The result follows KNOWN's order, not the peer's.
        return KNOWN.filter { it in set }.takeIf { it.isNotEmpty() }
    }

    /**
     * A null list means the peer advertised nothing.
     */
    fun has(peer: List<String>?, cap: String): Boolean =
        peer != null && cap in peer
}
