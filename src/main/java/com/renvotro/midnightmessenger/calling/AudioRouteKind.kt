package com.renvotro.midnightmessenger.calling

/**
 * Where a call's sound comes and goes.
 *
 * Ordinal order here is the fixed place a route sits amongst the others, so the set never reorders itself.
 */
enum class AudioRouteKind {
    /**
     * Reordering these entries changes how routes sort and which route preferred() falls back to
     * last.
     */
    EARPIECE,
    SPEAKER,
    WIRED,
    BLUETOOTH,
}
