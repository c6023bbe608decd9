/*
 * Immutable history snapshot: a message window plus flags for loading, local and carrier errors,
 * busy work, earlier messages and a limit.
 */
package com.renvotro.midnightmessenger.data

data class MessageHistoryState(
    val window: MessageWindow = MessageWindow(),
    val loaded: Boolean = false,
    val localError: Boolean = false,
    val carrierError: Boolean = false,
    val busy: Boolean = false,
    val hasEarlier: Boolean = false,
    val atLimit: Boolean = false,
)
