package com.renvotro.midnightmessenger.cherami

/**
 * One turn in Cher Ami's conversation.
 */
data class CherAmiTurn(
    val mine: Boolean,
    val text: String,
    val at: Long,
    val source: String? = null,
    val kind: String? = null,
)
