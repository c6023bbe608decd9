package com.renvotro.midnightmessenger.translate

/** What one bubble should show. */
data class BubbleTranslation(
    val shown: String,
    val line: TranslateLine,
    val canFlip: Boolean,
    val showingOriginal: Boolean,
    val pending: Boolean,
)
