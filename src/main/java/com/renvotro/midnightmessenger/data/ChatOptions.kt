/*
 * Per-chat settings for pinning, muting and retention, validated on construction so no invalid
 * combination can exist.
 */
package com.renvotro.midnightmessenger.data

data class ChatOptions(
    val pinned: Boolean = false,
    val mutedUntil: Long = 0L,
    val privateRetentionCode: String = "KEEP",
    val localRetentionMillis: Long = 0L,
    val localRetentionSince: Long = 0L,
) {
    init {
        require(mutedUntil >= 0L)
        require(privateRetentionCode in PRIVATE_RETENTION_CODES)
        // The local timer must match a LocalMessageTimer entry, and its start time is zero exactly
        // when the timer is 0 and positive otherwise.
        require(
            LocalMessageTimer.entries.any { it.millis == localRetentionMillis } &&
                if (localRetentionMillis == 0L) localRetentionSince == 0L else localRetentionSince > 0L,
        )
    }

    /**
     * A mutedUntil of 0 never mutes for non-negative now, while Long.MAX_VALUE mutes for every now
     * below it.
     */
    fun isMuted(now: Long): Boolean = now < mutedUntil

    companion object {
        /**
         * The only codes the init check accepts for privateRetentionCode.
         */
        val PRIVATE_RETENTION_CODES = setOf(
            "KEEP",
            "VIEW_ONCE",
            "READ_30_SECONDS",
            "READ_5_MINUTES",
            "READ_1_HOUR",
            "READ_1_DAY",
            "READ_7_DAYS",
        )
    }
}
