package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlin.math.sin

@Composable
fun ConstellationBackdrop(modifier: Modifier = Modifier) {
    val reduced = rememberReducedMotion()
    val stars = remember { EarlyNetwork.stars() }
    // Lines hold index pairs into stars, so they are keyed on stars and must be rebuilt whenever
    // the star list changes.
    val lines = remember(stars) { EarlyNetwork.lines(stars) }
    // Under reduced motion no infinite transition is created and t stays at 0, so the backdrop is
    // drawn once and never animates.
    val t = if (reduced) 0f else {
        val transition = rememberInfiniteTransition(label = "constellation")
        // 6.28 is about 2π, so sin makes one full cycle every 14 s, and Restart jumps back to 0 at
        // nearly the same sine value.
        transition.animateFloat(
            0f, 6.28f,
            infiniteRepeatable(tween(14000, easing = LinearEasing), RepeatMode.Restart),
            label = "constellation-twinkle",
        ).value
    }
    // The canvas is purely decorative, so its semantics are cleared and accessibility services
    // skip it.
    Canvas(modifier = modifier.clearAndSetSemantics { }) {
        // Star positions are fractions of the canvas, e.g. x = 0.5 on a 400 px width lands at 200
        // px.
        val w = size.width
        val h = size.height
        // Lines are drawn before stars so the dots sit on top of them.
        for ((ai, bi) in lines) {
            drawLine(
                color = MidnightPalette.ice.copy(alpha = 0.06f),
                start = Offset(stars[ai].x * w, stars[ai].y * h),
                end = Offset(stars[bi].x * w, stars[bi].y * h),
                strokeWidth = 0.8.dp.toPx(),
            )
        }
        for (s in stars) {
            // Twinkle swings between 0.4 and 1.0; the per-star phase keeps stars from pulsing
            // together.
            val twinkle = if (reduced) 1f else 0.7f + 0.3f * sin(t + s.phase)
            // The twinkle is folded into the colour's alpha, clamped to a valid range.
            val resolved = (s.alpha * twinkle).coerceIn(0f, 1f)
            drawCircle(
                color = Color.White.copy(alpha = resolved),
                radius = s.radiusDp.dp.toPx(),
                center = Offset(s.x * w, s.y * h),
            )
        }
    }
}

// Card inviting the user to run a cell.
@Composable
fun RunCellCtaCard(onRunCell: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🛰", fontSize = AppType.titleLarge)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.cell_run_title),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = AppType.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                stringResource(R.string.cell_early_cta_text),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = AppType.bodySmall,
            )
            Button(onClick = onRunCell) {}
        }
    }
}
