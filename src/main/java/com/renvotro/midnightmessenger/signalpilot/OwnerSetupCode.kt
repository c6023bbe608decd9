package com.renvotro.midnightmessenger.signalpilot

/** A setup code and the time it expires. */
class OwnerSetupCode(val code: String, val expiresAt: Long)
