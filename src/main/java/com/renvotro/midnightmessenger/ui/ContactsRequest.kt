package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Tiny app-wide request to open the contacts UI (consumed by whichever
 * screen is involved).
 */
object ContactsRequest {
    /**
     * Null means no pending request; Compose readers recompose when either value changes.
     */
    var open: String? by mutableStateOf(null)
    var newNumber: String? by mutableStateOf(null)
}
