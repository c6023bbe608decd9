/*
 * Exposes the font sizes of the app's Compose typography scale as plain TextUnit values, so
 * callers can size text without taking a whole TextStyle. Each property is a getter that reads
 * cherAmiTypography again on every access and stores nothing itself.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.unit.TextUnit

/** Font sizes of the app's type scale, read from [cherAmiTypography]. */
object AppType {
    /** Smallest comfortable body size for meta / captions. */
    const val MIN_READABLE_SP = 12f
    /**
     * These are getters rather than initialized vals, so no size is captured when the object first
     * loads.
     */
    val bodySmall: TextUnit get() = cherAmiTypography.bodySmall.fontSize
    val bodyMedium: TextUnit get() = cherAmiTypography.bodyMedium.fontSize
    val bodyLarge: TextUnit get() = cherAmiTypography.bodyLarge.fontSize
    val titleMedium: TextUnit get() = cherAmiTypography.titleMedium.fontSize
    val titleLarge: TextUnit get() = cherAmiTypography.titleLarge.fontSize
    val headlineSmall: TextUnit get() = cherAmiTypography.headlineSmall.fontSize
    val headlineMedium: TextUnit get() = cherAmiTypography.headlineMedium.fontSize
    val headlineLarge: TextUnit get() = cherAmiTypography.headlineLarge.fontSize
    val displaySmall: TextUnit get() = cherAmiTypography.displaySmall.fontSize
    val displayMedium: TextUnit get() = cherAmiTypography.displayMedium.fontSize
    val displayLarge: TextUnit get() = cherAmiTypography.displayLarge.fontSize
    /**
     * Only the medium label size is exposed here; other label sizes have to be read from
     * cherAmiTypography directly.
     */
    val labelMedium: TextUnit get() = cherAmiTypography.labelMedium.fontSize
}
