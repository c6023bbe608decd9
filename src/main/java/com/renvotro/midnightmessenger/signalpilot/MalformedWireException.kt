package com.renvotro.midnightmessenger.signalpilot

/** Thrown when wire-format input is rejected. */
class MalformedWireException(
    reason: String,
) : Exception(reason)
