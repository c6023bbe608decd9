/*
 * Pairs a guardian payload with the recipient it is addressed to.
 */
package com.renvotro.midnightmessenger.signalpilot

class GuardianOutgoing(val to: String, val payload: GuardianPayload)
