package com.renvotro.midnightmessenger.personalai

/**
 * A ready draft: the suggested reply and whether the model (rather
 * than the deterministic composer) wrote it.
 */
data class PersonalAiSuggestion(
    val text: String,
    val byModel: Boolean
)
