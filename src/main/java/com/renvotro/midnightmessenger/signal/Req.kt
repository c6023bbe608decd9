package com.renvotro.midnightmessenger.signal

/**
 * A plain class, so equality is by identity, not by field values.
 */
class Req(
    val key: String,
    val at: Long,
    val gap: Float,
    val text: String,
    val ai: Int,
    val alpha: Float,
)
