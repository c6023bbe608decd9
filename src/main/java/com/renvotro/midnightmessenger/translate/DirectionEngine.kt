package com.renvotro.midnightmessenger.translate

/**
 * The adapter boundary for translation: everything above it only asks
 * for "translate these texts".
 */
interface DirectionEngine {
    /** Translate, in order. */
    @Throws(TranslationUnavailable::class)
    fun translate(texts: List<String>): List<String>

    /** Release the engine's resources. */
    fun close()
}
