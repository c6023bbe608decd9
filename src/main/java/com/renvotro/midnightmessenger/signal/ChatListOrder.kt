package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The chat list's order, held as observable Compose state so readers recompose when it changes.
 */
object ChatListOrder {
    /** Row ids in rendered list order. */
    var ids by mutableStateOf<List<String>>(emptyList())
}
