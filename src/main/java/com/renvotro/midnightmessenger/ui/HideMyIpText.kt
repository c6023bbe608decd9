/*
 * Supplies the user-facing text for the three-way hide-IP control: fixed titles, summaries and
 * notes as constants, plus status lines built from the selected HideIpMode and the matching
 * TorStatus or CellTunnelStatus. status and localizedStatus each switch on the mode and hand off
 * to a per-transport helper, so the plain and localized paths mirror each other case for case. The
 * plain path builds English text inline. The localized path reads string resources through the
 * given Android Context, passing the connect percentage or entry name as format arguments. In both
 * paths a Failed state returns the status's own reason text unchanged.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.privacy.CellTunnelStatus
import com.renvotro.midnightmessenger.privacy.HideIpMode
import com.renvotro.midnightmessenger.privacy.TorStatus

/**
 * The shared "hide my IP address" text: mode titles, summaries, details and
 * status lines, plain and localized.
 */
internal object HideMyIpText {
    const val OFF_TITLE = "Off"
    const val TOR_TITLE = "Route through Tor"
    const val CELLS_TITLE = "Through Lofts"

    /** The top-level control's label: the question the three modes answer. */
    const val LABEL = "Hide my IP address"

    /**
     * One-line summaries for the three modes, describing what each Loft can or cannot see in that
     * mode.
     */
    const val OFF_SUMMARY = "Your home Loft sees your IP address."
    const val CELLS_SUMMARY = "Two hops, faster. Neither Loft alone sees both who you are and what you send."
    const val TOR_SUMMARY = "Calls and messages go through Tor first. This can take longer to connect."

    const val CELLS_DETAIL =
        "Your phone connects to a different Loft, which passes encrypted bytes on to your home Loft. " +
            "That Loft sees your IP address but can't read anything; your home Loft sees only the other Loft's address. " +
            "Two Lofts working together, or someone watching both, could still match the timing. Tor is stronger."

    const val DETAIL =
        "Sends your messages through three volunteer-run Tor relays, so Lofts never see your IP address " +
            "and your network can't tell which Loft you use. Slower to connect. " +
            "Calls can also go through Tor; the call server and the other person never see your IP."

    const val CALL_WARNING =
        "Calling directly can reveal your IP address to the call server."

    /** Shown beside the call control while calls route through the Lofts (cells mode). */
    const val CELLS_CALL_NOTE =
        "Calls go through the Elder Loft's call server, not through your Lofts yet, so that server can see your IP address. " +
            "Choose Route through Tor so calls go through Tor too."
    /**
     * Appended verbatim to the plain NeedsCell line in cellsStatus, so editing it changes that
     * status line too.
     */
    const val NEEDS_CELL =
        "Needs one more public Loft. Run a Loft to help."

    const val PRIVATE_CALL_NOTE =
        "This call goes through Tor. It can take longer to connect."

    /** The status line for the whole three-way control. */
    fun status(
        mode: HideIpMode,
        tor: TorStatus,
        cells: CellTunnelStatus,
    ): String = when (mode) {
        // Same text as the Off branches of status(TorStatus) and cellsStatus, so the off line
        // reads alike whichever path produces it.
        HideIpMode.OFF -> "Off · your home Loft sees your IP address"
        HideIpMode.CELLS -> cellsStatus(cells)
        // Calls the single-argument TorStatus overload below, not this function again, because the
        // argument lists differ.
        HideIpMode.TOR -> status(tor)
    }

    fun status(status: TorStatus): String =
        when (status) {
            TorStatus.Off -> "Off · your home Loft sees your IP address"
            is TorStatus.Connecting -> "Connecting through Tor… ${status.percent}%"
            is TorStatus.Connected -> "Connected through Tor"
            is TorStatus.Failed -> status.reason
        }

    fun cellsStatus(status: CellTunnelStatus): String =
        when (status) {
            CellTunnelStatus.Off -> "Off · your home Loft sees your IP address"
            // Covers cells mode being on with no second Loft reachable. The resulting line says
            // messages wait, then appends NEEDS_CELL.
            CellTunnelStatus.NeedsCell ->
                "Through Lofts is on, but no second Loft is reachable: messages wait. $NEEDS_CELL"
            is CellTunnelStatus.On ->
                "Through Lofts · entering by ${status.entryName}; your home Loft doesn't see your IP address"
            is CellTunnelStatus.Failed -> status.reason
        }

    /**
     * Mirrors status, but takes its text from string resources, so the Context passed in must be
     * able to resolve this app's R strings.
     */
    fun localizedStatus(
        context: Context,
        mode: HideIpMode,
        tor: TorStatus,
        cells: CellTunnelStatus,
    ): String = when (mode) {
        HideIpMode.OFF -> context.getString(R.string.you_hideip_status_off)
        HideIpMode.CELLS -> localizedCellsStatus(context, cells)
        HideIpMode.TOR -> localizedTorStatus(context, tor)
    }

    fun localizedTorStatus(
        context: Context,
        status: TorStatus,
    ): String =
        when (status) {
            // The localized paths share one off resource across all three functions, in the same
            // way the plain paths share one literal.
            TorStatus.Off -> context.getString(R.string.you_hideip_status_off)
            is TorStatus.Connecting -> context.getString(R.string.you_hideip_tor_connecting, status.percent)
            is TorStatus.Connected -> context.getString(R.string.you_hideip_tor_on)
            is TorStatus.Failed -> status.reason
        }

    fun localizedCellsStatus(
        context: Context,
        status: CellTunnelStatus,
    ): String =
        when (status) {
            CellTunnelStatus.Off -> context.getString(R.string.you_hideip_status_off)
            // The no-second-Loft resource takes no format arguments, unlike the On branch, which
            // fills in entryName.
            CellTunnelStatus.NeedsCell -> context.getString(R.string.you_hideip_cells_no_second)
            is CellTunnelStatus.On -> context.getString(R.string.you_hideip_cells_on, status.entryName)
            is CellTunnelStatus.Failed -> status.reason
        }
}
