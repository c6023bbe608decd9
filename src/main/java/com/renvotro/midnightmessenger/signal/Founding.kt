package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.RelayClient

/** The account's authenticated relay client, as handed to Founding actions by [foundingCall]. */
typealias Founding = RelayClient
