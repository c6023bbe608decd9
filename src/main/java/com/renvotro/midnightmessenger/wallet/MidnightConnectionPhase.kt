/*
 * Lists the connection phases a Midnight wallet link can report.
 */
package com.renvotro.midnightmessenger.wallet

enum class MidnightConnectionPhase {
    NOT_CONNECTED,
    CONNECTING,
    SYNCING,
    READY,
    DEGRADED,
    ERROR
}
