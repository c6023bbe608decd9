package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Illustration sizing for [EmptyScreen]. The art scales with the typography so an
 * enlarged-text setting still leaves room for the words, and drops out entirely at the very
 * largest scales (where it would only crowd them).
 */
object EmptyScreenArt {

    /** Art edge length in dp for a given font scale, or null when the art is dropped. */
    fun size(fontScale: Float): Dp? = when {
        // Bounds are inclusive: 1.15 gives 160dp, 1.3 gives 112dp, and anything above 1.5 drops
        // the art.
        fontScale <= 1.15f -> 160.dp
        fontScale <= 1.5f -> 112.dp
        else -> null
    }
}
