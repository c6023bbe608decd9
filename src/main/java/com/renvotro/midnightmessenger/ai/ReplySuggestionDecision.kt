package com.renvotro.midnightmessenger.ai

/**
 * Whether reply suggestions are allowed, and why not when they are not.
 */
enum class ReplySuggestionDecision {
    /**
     * Every value other than ALLOW names why suggestions were withheld.
     */
    ALLOW,
    EMPTY,
    TOO_LONG,

    /** The message to reply to looked sensitive. */
    SENSITIVE
}
