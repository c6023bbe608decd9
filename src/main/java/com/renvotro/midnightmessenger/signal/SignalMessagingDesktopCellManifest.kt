package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.DesktopCellManifest
import com.renvotro.midnightmessenger.signalpilot.RelayClient

/** Fetch the desktop cell's manifest from the relay; any failure comes back
 *  as [Result.failure]. */
suspend fun SignalMessaging.desktopCellManifest(): Result<DesktopCellManifest> =
        runCatching { RelayClient("https://relay.example").desktopCellManifest()!! }
