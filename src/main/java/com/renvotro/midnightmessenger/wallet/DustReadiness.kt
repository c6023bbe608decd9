/*
 * Readiness states. DustOperationsPolicy treats only READY and EMPTY as live.
 */
package com.renvotro.midnightmessenger.wallet

enum class DustReadiness {
    CONNECT_WALLET,
    CONNECTING,
    SYNCING,
    READY,
    EMPTY,
    STALE,
    UNAVAILABLE
}
