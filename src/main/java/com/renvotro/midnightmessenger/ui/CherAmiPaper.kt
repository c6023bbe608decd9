/*
 * Supplies the active palette to composables. Reads made without a provider get the light Paper
 * scheme.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalCherAmiColors: ProvidableCompositionLocal<CherAmiColors> =
    staticCompositionLocalOf { CherAmiColors.Paper }
