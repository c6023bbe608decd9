package com.renvotro.midnightmessenger.signalpilot

/** Uptime in WHOLE hours as reported by the console. */
class OperatorUptime(val last7Days: Int, val last30Days: Int, val total: Int)
