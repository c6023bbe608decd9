package com.renvotro.midnightmessenger.personalai

/** A model whose one job is to write words. */
interface LocalModel {
    /**
     * The result is nullable; callers must handle getting no text.
     */
    suspend fun generate(request: PersonalAiRequest): String?
}
