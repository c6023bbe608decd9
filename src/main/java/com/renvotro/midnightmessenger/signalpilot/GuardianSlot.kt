package com.renvotro.midnightmessenger.signalpilot

/** One designated guardian, as the owner sees them. */
data class GuardianSlot(
    val accountId: String,
    val status: GuardianStatus,
    val index: Int? = null,
    val changedAt: Long,
)
