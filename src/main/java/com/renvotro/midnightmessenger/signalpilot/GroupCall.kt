package com.renvotro.midnightmessenger.signalpilot

/** A group call this phone is part of. */
class GroupCall(
    val groupId: String,
    val callId: String,
    val video: Boolean,
    val mediaKey: ByteArray,
    val starterAccountId: String,
    val startedAt: Long,
    val epoch: Int,
    val region: String? = null
)
