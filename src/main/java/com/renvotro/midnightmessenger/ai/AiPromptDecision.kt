package com.renvotro.midnightmessenger.ai

/**
 * Outcome of reviewDraft. Any value other than ALLOW makes the prompt builders throw.
 */
enum class AiPromptDecision {
    ALLOW,
    EMPTY,
    TOO_LONG,
    SENSITIVE,
}
