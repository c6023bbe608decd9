package com.renvotro.midnightmessenger.signalpilot

import org.signal.libsignal.protocol.SignalProtocolAddress

// An opened sealed envelope: the inner sender, if known, and the decrypt result.
class SealedOpen(
    val sender: SignalProtocolAddress?,
    val result: DecryptResult,
    val group: Boolean = false,
)
