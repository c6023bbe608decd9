package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/** A gallery tile's tap: opens [entry] in the media viewer by setting [opened]. */
class ChatMediaGalleryOpenEntry(
    private val entry: ChatEntry,
    private val opened: MutableState<ChatEntry?>,
) : () -> Unit {
    override fun invoke() {
        opened.value = entry
    }
}
