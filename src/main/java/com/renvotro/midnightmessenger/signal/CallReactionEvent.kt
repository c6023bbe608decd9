package com.renvotro.midnightmessenger.signal

/** one sent or received call reaction. */
class CallReactionEvent(
    val emoji: String,
    val mine: Boolean,
    val at: Long = System.currentTimeMillis(),
    /** optional reaction sent beside [emoji]. */
    val reaction: String? = null,
)
