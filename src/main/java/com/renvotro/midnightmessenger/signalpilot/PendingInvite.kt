package com.renvotro.midnightmessenger.signalpilot

/** One pending invite for this account and the time it was received. */
class PendingInvite(
    val owner: String,
    val setId: String,
    val threshold: Int,
    val count: Int,
    val note: String?,
    val receivedAt: Long,
)
