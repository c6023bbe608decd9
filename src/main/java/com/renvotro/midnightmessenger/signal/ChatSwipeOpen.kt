package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Which conversation currently has its swipe actions revealed. A single slot, so at most
 * one card is open at a time.
 *
 * It is plain UI state — never persisted. A null is the resting state (every card closed);
 * a non-null [openId] names the chat whose card is held open.
 */
object ChatSwipeOpen {
    /**
     * Compose snapshot state: assigning another id closes the previously open card, and readers
     * recompose.
     */
    var openId: String? by mutableStateOf<String?>(null)
}
