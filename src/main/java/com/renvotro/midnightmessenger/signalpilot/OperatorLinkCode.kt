package com.renvotro.midnightmessenger.signalpilot

/**
 * A console-minted link code and when it expires.
 */
class OperatorLinkCode(val code: String, val expiresAt: Long)
