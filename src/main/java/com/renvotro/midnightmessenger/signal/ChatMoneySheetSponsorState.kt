package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.wallet.SponsorGate

// ChatMoneySheet's sponsor-home reachability read; UNREACHABLE on any failure.
internal fun chatMoneySheetSponsorState(): SponsorGate.State = runCatching {
    // runCatching covers failures from sponsorHome() as well as from read().
    SponsorGate.read(SignalMessaging.sponsorHome())
}.getOrElse { SponsorGate.State.UNREACHABLE }
