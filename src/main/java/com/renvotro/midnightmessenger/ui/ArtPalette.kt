package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.Color

/** Color roles of one art palette. */
internal class ArtPalette(
    val ink: Color,
    val muted: Color,
    val paper: Color,
    val brass: Color,
    val airmail: Color,
    val primary: Color,
    val letter: Color,
    val seal: Color,
    val rim: Color,
)
