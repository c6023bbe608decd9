/*
 * A closed set of four tunnel states, so a `when` over it can cover every case without an `else`
 * branch.
 */
package com.renvotro.midnightmessenger.privacy

sealed interface CellTunnelStatus {
    data object Off : CellTunnelStatus

    data object NeedsCell : CellTunnelStatus

    data class On(
        val entryName: String,
        val confirmed: Boolean
    ) : CellTunnelStatus

    data class Failed(val reason: String) : CellTunnelStatus
}
