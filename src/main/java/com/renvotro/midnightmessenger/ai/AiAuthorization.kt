/*
 * Pairs a privacy decision with its explanation text, as returned by AiPrivacyPolicy.evaluate.
 */
package com.renvotro.midnightmessenger.ai

data class AiAuthorization(
    val decision: AiDecision,
    val explanation: String,
)
