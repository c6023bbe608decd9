package com.renvotro.midnightmessenger.privacy

/**
 * Sealed, so a `when` over statuses must cover all four cases.
 */
sealed interface TorStatus {
    data object Off : TorStatus
    /** Tor is still starting; carries the bootstrap percentage and optional step summary. */
    data class Connecting(val percent: Int, val step: String?) : TorStatus
    data class Connected(val tunnelPort: Int) : TorStatus
    /** Tor could not be brought up; carries the failure reason. */
    data class Failed(val reason: String) : TorStatus
}
