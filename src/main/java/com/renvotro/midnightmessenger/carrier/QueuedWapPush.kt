package com.renvotro.midnightmessenger.carrier

import java.time.Instant

/**
 * Holds a queued WAP push's transaction id, staged payload id and arrival time.
 */
data class QueuedWapPush(val transactionId: String, val stagedPayloadId: String, val receivedAt: Instant)
