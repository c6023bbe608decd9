package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Colour roles of the wallet and people cards, read from the current CarrierMSG palette. */
object MidnightColors {
    val Muted: Color @Composable get() = CherAmi.colors.muted
    val SurfaceQuiet: Color @Composable get() = CherAmi.colors.raised
    val Accent: Color @Composable get() = CherAmi.colors.primary
}

/** Spacing steps shared by the cards. */
object MidnightSpacing {
    val M: Dp = 16.dp
}

/** Icons the cards share. */
object MidnightIcons {
    val Qr: ImageVector = Icons.Default.QrCode
}

/** Icons of the quiet-hours and do-not-disturb chips. */
object MmIcons {
    val DoNotDisturbMoon: ImageVector = Icons.Default.Bedtime
}

/** Shared sizes. */
object AppDimens {
    val iconMedium: Dp = 20.dp
}

/** The small crescent that marks a person on CarrierMSG, drawn on the accent badge. */
@Composable
fun MidnightGlyph(modifier: Modifier = Modifier) {
    val accent = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary
    val cut = androidx.compose.material3.MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        val r = size.minDimension / 2f
        drawCircle(accent, radius = r, center = center)
        drawCircle(cut, radius = r * 0.8f, center = Offset(center.x + r * 0.45f, center.y - r * 0.3f))
    }
}
