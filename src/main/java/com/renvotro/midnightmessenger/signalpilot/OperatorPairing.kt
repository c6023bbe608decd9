package com.renvotro.midnightmessenger.signalpilot

/**
 * The result of pairing one loft with the code; [name] is whatever the
 * console has for it, if anything.
 */
class OperatorPairing(val cellId: String, val name: String?)
