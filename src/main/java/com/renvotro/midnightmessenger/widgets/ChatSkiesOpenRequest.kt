package com.renvotro.midnightmessenger.widgets

import androidx.compose.runtime.mutableStateOf

/**
 * Observable handoff flag requesting that Chat Skies be opened.
 */
internal object ChatSkiesOpenRequest {
    /**
     * Compose state, so composables reading open recompose when it changes.
     */
    private val state = mutableStateOf(false)

    var open: Boolean
        get() = state.value
        set(value) { state.value = value }
}
