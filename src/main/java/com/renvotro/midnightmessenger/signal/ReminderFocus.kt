package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.notifications.ReminderMessageRef
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Carries the one reminder message to focus in its chat. A singleton
// StateFlow: a caller writes it with focus(), a reader clears it with
// consume() once handled. It lives in memory only.
object ReminderFocus {

    private val mutable = MutableStateFlow<Pair<String, ReminderMessageRef>?>(null)

    // chatId to the message to land on; null when nothing is pending.
    val target: StateFlow<Pair<String, ReminderMessageRef>?> = mutable

    /**
     * A second focus() before consume() replaces the first, so only the latest target is kept.
     */
    fun focus(chatId: String, message: ReminderMessageRef) {
        mutable.value = chatId to message
    }

    /**
     * Clearing keeps a reader that starts collecting later from landing again on the same message.
     */
    fun consume() {
        mutable.value = null
    }
}
