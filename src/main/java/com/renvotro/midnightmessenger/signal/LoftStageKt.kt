@file:JvmName("LoftStageKt")

package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color

import com.renvotro.midnightmessenger.ui.CherAmi

/** Day/night-correct Compose colour for a raw AARRGGBB ink literal. */
fun stage(argb: Long): Color {
    // Only the low 24 bits go through the lighting, and alpha is kept from bits 24–31. In paper
    // mode, 0x80121110 becomes white at alpha 0x80.
    val rgb = LoftStage.rgb((argb and 0xFFFFFFL).toInt())
    return Color(
        red = rgb shr 16 and 0xFF,
        green = rgb shr 8 and 0xFF,
        blue = rgb and 0xFF,
        alpha = (argb shr 24 and 0xFF).toInt()
    )
}

/** Day/night-correct colour from 8-bit components. */
fun stage(red: Int, green: Int, blue: Int, alpha: Int = 255): Color {
    // Each component must be 0–255, since a larger value would spill into the neighbouring
    // channel's bits.
    val rgb = LoftStage.rgb((red shl 16) or (green shl 8) or blue)
    return Color(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF, alpha)
}

/**
 * Picks [paper] or [night] by the current lighting. Reads snapshot state, so
 * call it in composition to follow changes.
 */
fun stageEither(night: Color, paper: Color): Color =
    if (LoftStage.paper) paper else night

/**
 * Mirrors the theme's day/night mode into [LoftStage.paper], writing only
 * when the value actually changes.
 */
@Composable
fun SyncLoftStage() {
    // SideEffect writes only after composition is applied, never while composing.
    val paper = CherAmi.isPaper
    SideEffect { if (paper != LoftStage.paper) LoftStage.paper = paper }
}
