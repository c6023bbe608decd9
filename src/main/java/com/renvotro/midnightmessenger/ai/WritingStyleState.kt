/*
 * Holds the writing-style flag, the profile, the load status and an optional error message.
 */
package com.renvotro.midnightmessenger.ai

data class WritingStyleState(
    val enabled: Boolean = false,
    val profile: WritingStyleProfile = WritingStyleProfile(),
    val loaded: Boolean = false,
    val error: String? = null,
)
