package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.RelayClient

/** Cellular diagnostics from the relay, wrapped in a Result. */
internal fun cellInfo(): Result<RelayClient.CellInfo> = runCatching {
    // A new client per call; anything thrown becomes a failed Result.
    RelayClient("https://relay.example").cellInfo()!!
}
