package com.renvotro.midnightmessenger.signalpilot

/**
 * Send health: how many messages are waiting, the last flush stop reason, a day-one flag, and whether the relay
 * is down. Carries counts and flags only — no hostnames, no errors, no addresses, no message content.
 */
data class SendHealth(val waiting: Int, val lastStop: FlushStop, val dayOneAll: Boolean, val relayDown: Boolean = false)
