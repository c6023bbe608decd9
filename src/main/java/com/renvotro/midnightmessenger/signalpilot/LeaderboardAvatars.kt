package com.renvotro.midnightmessenger.signalpilot

/**
 * Leaderboard-avatar bookkeeping.
 */
object LeaderboardAvatars {
    /** The board-table key for a username: trimmed, without a leading "@", lowercased. */
    fun key(username: String): String = "board:${username.trim().removePrefix("@").lowercase()}"
}
