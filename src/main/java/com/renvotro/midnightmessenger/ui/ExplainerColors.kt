package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.Color

/**
 * Colours and words shared by the explainer scenes. Pure data.
 */
internal class ExplainerColors(
    /** Routing and motion, the server's observation, the populated side of a list. */
    val accent: Color,
    /** Server blurring and dashed route hints. */
    val soft: Color,
    /** Labels and endpoints. */
    val ink: Color,
    /** Hidden content, redacted or never-drawn values, dim labels. */
    val muted: Color,
    /** Confirmation, received frames, "never" rows. */
    val good: Color,
    /** Drawn device bodies so they read as objects regardless of mode. */
    val panel: Color,
    val words: ExplainerWords,
)
