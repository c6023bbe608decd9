package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Replay channel for the launch sequence.
 */
object LaunchGate {

    /**
     * A replay request: [section] is the destination section name.
     * [createCommunity] selects the community-creation flavor of the
     * sequence. [id] makes back-to-back requests for the same section
     * distinct state values.
     */
    data class Replay(
        val section: String?,
        val createCommunity: Boolean,
        val id: Long = System.nanoTime()
    )

    var showing by mutableStateOf(false)

    /**
     * Only replay() sets this and consume() clears it.
     */
    var replay by mutableStateOf<Replay?>(null)
        private set

    var createCommunityRequested by mutableStateOf(false)

    fun replay(section: String?, createCommunity: Boolean = false) {
        // Each call gets a fresh id, so asking twice for the same section still changes state.
        replay = Replay(section, createCommunity)
    }

    /** Returns the pending replay request and clears it. */
    fun consume(): Replay? {
        // Clearing it means each request is taken only once.
        val current = replay
        replay = null
        return current
    }
}
