package com.renvotro.midnightmessenger.messaging

/**
 * Outcome of checking a requested retention: the effective duration, or a rejection reason.
 */
sealed interface RetentionDecision {
    data class Allowed(val effective: RetentionDuration) : RetentionDecision
    /**
     * The reason is free text, so callers cannot branch on it exhaustively.
     */
    data class Rejected(val reason: String) : RetentionDecision
}
