package com.renvotro.midnightmessenger.signalpilot

import org.signal.libsignal.protocol.SignalProtocolAddress

/** A message delivered by the relay. */
class RelayMessage(
    val id: String,
    val sender: SignalProtocolAddress,
    val envelope: SignalEnvelope,
    val receivedAt: Long,
)
