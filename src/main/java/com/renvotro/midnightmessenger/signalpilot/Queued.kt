package com.renvotro.midnightmessenger.signalpilot

/** Gönderim kuyruğundaki tek bir zarf. */
class Queued(
    val peer: String,
    val envelope: ByteArray,
    val sentAt: Long,
    val message: Boolean,
    val linked: List<Pair<Int, ByteArray>> = emptyList(),
    val expiresAt: Long? = null,
    val meshBlob: String? = null,
    val meshPlain: ByteArray? = null,
)
