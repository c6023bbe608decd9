package com.renvotro.midnightmessenger.testing

/** Momentary startup measurements. These are not wall-clock timestamps. */
data class StartupSnapshot(
    val firstFrameMillis: Long? = null,
    val inboxReadyMillis: Long? = null,
    val inboxFailed: Boolean = false,
    val refreshMillis: Long? = null,
    val refreshPhase: InboxRefreshPhase = InboxRefreshPhase.IDLE,
)
