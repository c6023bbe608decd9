/*
 * Picks the tab shown at launch, keeping a saved tab only when it was saved by this same process.
 */
package com.renvotro.midnightmessenger.ui

import java.util.UUID

object StartTab {
    const val MESSAGES = "messages"
    val PROCESS: String = UUID.randomUUID().toString()

    fun atLaunch(
        savedTab: String?,
        savedProcess: String?,
        currentProcess: String = PROCESS,
        profileEditOpen: Boolean = false,
    ): String = when {
        profileEditOpen -> "profile"
        // PROCESS is a fresh random id each start, so a tab saved before a restart falls back to
        // MESSAGES.
        savedTab == null || savedProcess != currentProcess -> MESSAGES
        else -> savedTab
    }
}
