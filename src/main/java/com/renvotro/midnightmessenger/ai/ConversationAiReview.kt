/*
 * Carries review's decision, the redacted transcript and the counts used in prompts and digests.
 */
package com.renvotro.midnightmessenger.ai

/**
 * toString is overridden so that logging a review never prints message text.
 */
data class ConversationAiReview(
    val decision: ConversationAiDecision,
    val transcript: String = "",
    val messageCount: Int = 0,
    val redactionCount: Int = 0,
    val explanation: String,
) { override fun toString(): String = "ConversationAiReview(redacted)" }
