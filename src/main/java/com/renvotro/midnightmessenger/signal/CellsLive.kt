package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.OperatorStatus
import com.renvotro.midnightmessenger.signalpilot.RelayClient

/** One read of the live Cell numbers — status plus the network snapshot. */
private class CellsLive(
    val status: OperatorStatus?,
    val network: RelayClient.NetworkStatus?,
    val failed: Boolean,
)
