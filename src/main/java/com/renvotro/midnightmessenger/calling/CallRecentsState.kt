package com.renvotro.midnightmessenger.calling

/**
 * The persisted shape of the call history, serialized as JSON by CallRecentsModel.
 */
data class CallRecentsState(
    val calls: List<RecentCall> = emptyList(),
    /** Device-local recording; turning it off wipes the history. */
    val enabled: Boolean = true,
    /** Suggestion keys already acted on. */
    val suggested: Set<String> = emptySet(),
    /** Global "never suggest again". */
    val suggestOff: Boolean = false,
    /**
     * Watermark: the newest call time the user has seen. The missed-call count
     * includes MISSED entries with `at > seenAt`. When absent on decode it
     * defaults to the newest call's time.
     */
    val seenAt: Long = 0L,
    /** Auto-delete horizon in days (0 = keep forever). */
    val autoDeleteDays: Int = 0,
) {
    // Keeps call history out of logs.
    override fun toString() = "CallRecentsState(redacted)"
}
