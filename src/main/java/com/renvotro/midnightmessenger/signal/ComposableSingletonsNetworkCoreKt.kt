/*
 * Holds six parameterless composable lambdas as fields of one object, so each is created once and
 * the same instance is reused wherever it is referenced. Two draw a glyph in Text at the bodySmall
 * size, three call LegendDot with different color arguments, and one draws a small gradient bar.
 * None of them reads state, so the order in which they are used does not matter.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.LoftColors

/**
 * Shared composable lambdas for the network screen: the legend glyphs,
 * the legend dots and the small gradient bar.
 */
internal object ComposableSingletonsNetworkCoreKt {
    // Thin three-stop gradient bar.
    internal val `lambda$-1613380657`: @Composable () -> Unit =
        @Composable {
            // Draws a 22 by 3 dp bar. The 2 dp corner radius is more than half the height, so the
            // ends come out fully rounded. clip runs before background, so the gradient is painted
            // only inside the rounded shape.
            Box(
                Modifier
                    .width(22.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(stage(0xFFE8D3A4), stage(0xFFD98A80), stage(0xFF9DB487))
                        )
                    )
            )
        }

    internal val `lambda$-1734879503`: @Composable () -> Unit =
        @Composable { Text(text = "\u26c9", color = stage(0xFF6FB8AF), fontSize = AppType.bodySmall) }

    internal val `lambda$309869773`: @Composable () -> Unit =
        @Composable { LegendDot(LoftColors.offlineFill, LoftColors.offline) }

    internal val `lambda$-1916103576`: @Composable () -> Unit =
        @Composable { Text(text = "\u2726", color = GLOBE_AI_VIOLET, fontSize = AppType.bodySmall) }

    /**
     * The third argument is passed by position as true, unlike glow, which is named in the next
     * dot.
     */
    internal val `lambda$-651755442`: @Composable () -> Unit =
        @Composable { LegendDot(LoftColors.ours, LoftColors.oursRing, true) }

    /**
     * Gives only one color and relies on LegendDot's default for the second one.
     */
    internal val `lambda$-655469418`: @Composable () -> Unit =
        @Composable { LegendDot(LoftColors.online, glow = true) }
}
