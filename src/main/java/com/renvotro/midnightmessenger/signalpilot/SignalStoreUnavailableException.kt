package com.renvotro.midnightmessenger.signalpilot

/** Thrown when a durable store cannot be read or guaranteed written. */
class SignalStoreUnavailableException(
    reason: String,
    cause: Throwable? = null,
) : Exception(reason, cause)
