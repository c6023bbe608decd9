package com.renvotro.midnightmessenger.signalpilot

// An encrypted blob together with its key and digest.
class SealedAttachment(
    val blob: ByteArray,
    val key: ByteArray,
    val digest: ByteArray,
)
