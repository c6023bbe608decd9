package com.renvotro.midnightmessenger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Cher Ami's colour slots beyond the Material scheme, theme-aware where it matters.
 */
object CherAmi {
    /** The current [CherAmiColors]. */
    val colors: CherAmiColors
        /**
         * These getters read a CompositionLocal, so they work only inside composition and follow
         * its palette.
         */
        @Composable get() = LocalCherAmiColors.current

    /** Whether the light palette is in use. */
    val isPaper: Boolean
        @Composable get() = LocalCherAmiColors.current.light

    /** The "cipher locked" ink: dark on the light palette, pale on the dark one. */
    val secureInk: Color
        @Composable get() =
            if (LocalCherAmiColors.current.light) Color(0xFF1F3A5F) else Color(0xFFE6E8EB)

    /** The unread-count badge colour, darker on the light palette. */
    val unreadDot: Color
        @Composable get() =
            if (LocalCherAmiColors.current.light) Color(0xFFA8740F) else Color(0xFFE0A33A)

    /** A peer's verified-identity stamp, from the shared [SealColors]. */
    val verifiedInk: Color
        @Composable get() =
            if (LocalCherAmiColors.current.light) SealColors.verified else SealColors.verifiedOnInk

    /** Neutral ink for carrier-tier notices. */
    val carrierInk: Color
        /**
         * This comes from the Material scheme rather than the Cher Ami palette, so it ignores the
         * light flag.
         */
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
}
