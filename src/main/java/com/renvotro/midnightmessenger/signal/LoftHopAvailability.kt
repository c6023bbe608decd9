package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.LoftHopRoute
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/** The account's LoftHop availability, or [LoftHopRoute.Unavailable.Unknown] if asking fails. */
internal suspend fun loftHopAvailability(account: SignalAccount): LoftHopRoute.Unavailable? =
  runCatching { account.loftHopAvailability() }
    .getOrDefault(LoftHopRoute.Unavailable.Unknown)
