/*
 * Filter on message direction with a chip label; includes checks the outgoing flag, and ALL
 * accepts every message.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.DisplayMessage

enum class HistoryDirection(val label: String) {
    ALL("All"),
    RECEIVED("Received"),
    OUTGOING("Outgoing"),
    ;

    fun includes(message: DisplayMessage): Boolean = when (this) {
        ALL -> true
        RECEIVED -> !message.outgoing
        OUTGOING -> message.outgoing
    }
}
