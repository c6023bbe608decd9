package com.renvotro.midnightmessenger.ai

/**
 * Short replies to the last message you received, produced by [LocalTextAssistant],
 * together with the decision behind them and an explanation.
 */
data class ReplySuggestions(
    val decision: ReplySuggestionDecision,
    val replies: List<String> = emptyList(),
    val explanation: String
)
