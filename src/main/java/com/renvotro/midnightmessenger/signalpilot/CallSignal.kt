package com.renvotro.midnightmessenger.signalpilot

/**
 * A relay envelope classified as call signaling: the sender's account id, the call
 * payload, and optionally the time the relay delivered it (null when not set).
 */
class CallSignal(
    val peerAccountId: String,
    val call: ChatPayload.Call,
    val relayReceivedAt: Long? = null,
)
