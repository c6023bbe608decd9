/*
 * A slice of displayed messages and whether earlier ones exist beyond it.
 */
package com.renvotro.midnightmessenger.data

data class MessageWindow(
    val messages: List<DisplayMessage> = emptyList(),
    val hasEarlier: Boolean = false,
)
