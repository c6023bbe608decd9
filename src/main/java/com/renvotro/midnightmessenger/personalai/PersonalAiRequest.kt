package com.renvotro.midnightmessenger.personalai

/**
 * Both strings are raw. chatML() applies plain() when it builds the template.
 */
data class PersonalAiRequest(
    /** System instructions for the model. */
    val instructions: String,
    /** The task, including any conversation. */
    val prompt: String,
    /** How much the model may write back. */
    val maxTokens: Int,
    val temperature: Float
)
