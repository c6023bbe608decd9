/*
 * Holds a draft review's outcome together with its explanation text.
 */
package com.renvotro.midnightmessenger.ai

data class AiPromptReview(
    val decision: AiPromptDecision,
    val explanation: String,
)
