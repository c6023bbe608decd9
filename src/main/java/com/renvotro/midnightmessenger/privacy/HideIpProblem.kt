package com.renvotro.midnightmessenger.privacy

/**
 * Decides when "Hide my IP is on but Tor is not connecting" should be surfaced.
 */
object HideIpProblem {
    /**
     * A problem only when Hide my IP is on AND traffic is not going through the
     * lofts AND Tor is not connected.
     */
    fun torNotConnecting(torOn: Boolean, status: TorStatus, throughLofts: Boolean): Boolean =
        torOn && !throughLofts && status !is TorStatus.Connected
}
