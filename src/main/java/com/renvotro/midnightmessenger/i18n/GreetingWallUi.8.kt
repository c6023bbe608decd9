package com.renvotro.midnightmessenger.i18n

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.R

// Turns a stroke of move/line/cubic commands into a path, scaled and offset.
private fun HelloOpening.Stroke.toPath(scale: Float, ox: Float, oy: Float): Path =
    Path().apply {
        // Each point becomes (x * scale + ox, y * scale + oy). For example, with scale 2 and
        // offset (10, 5), the point (3, 4) maps to (16, 13).
        for (c in commands) when (c) {
            is HelloOpening.Command.Move -> moveTo(c.x * scale + ox, c.y * scale + oy)
            is HelloOpening.Command.Line -> lineTo(c.x * scale + ox, c.y * scale + oy)
            is HelloOpening.Command.Cubic -> cubicTo(
                c.x1 * scale + ox, c.y1 * scale + oy,
                c.x2 * scale + ox, c.y2 * scale + oy,
                c.x * scale + ox, c.y * scale + oy,
            )
        }
    }

@Composable
private fun LanguageWheel(
    modifier: Modifier,
    greetings: List<GreetingWall.Greeting>,
    state: LazyListState,
    centred: Int,
    still: Boolean,
    onTap: (Int) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Row height follows the user's font scale because 26.sp is converted to dp. At font scale 1.0
    // this gives 26.dp + 22.dp = 48.dp. The band, the rows and the padding all share this value.
    val rowHeight = with(LocalDensity.current) { 26.sp.toDp() } + 22.dp
    val offeredLabel = stringResource(R.string.greet_offered)
    BoxWithConstraints(modifier) {
        // Content padding centres the first/last row; clamped at 0.dp.
        val verticalPad = ((maxHeight - rowHeight) / 2).coerceAtLeast(0.dp)

        // Fixed rounded band marking the centred row.
        Box(
            Modifier
                .align(Alignment.Center)
                .padding(horizontal = 28.dp)
                .fillMaxWidth()
                .height(rowHeight)
                .background(
                    scheme.surfaceVariant.copy(alpha = 0.6f),
                    RoundedCornerShape(16.dp),
                ),
        )
        // The band is drawn before the list, so it sits behind the rows.
        LazyColumn(
            state = state,
            modifier = Modifier.fillMaxSize().selectableGroup(),
            flingBehavior = rememberSnapFlingBehavior(state, SnapPosition.Center),
            contentPadding = PaddingValues(vertical = verticalPad),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            itemsIndexed(
                greetings,
                key = { _, g -> g.tag },
            ) { i, greeting ->
                val selected = i == centred
                val scale by animateFloatAsState(
                    targetValue = if (selected) 1.08f else 0.92f,
                    animationSpec = when {
                        // When still is true, a zero-length tween makes scale and alpha jump
                        // straight to their targets instead of springing.
                        still -> tween(0)
                        selected -> spring(stiffness = Spring.StiffnessMediumLow)
                        else -> spring(stiffness = Spring.StiffnessLow)
                    },
                    label = "greetScale",
                )
                val alpha by animateFloatAsState(
                    targetValue = if (selected) 1f else 0.55f,
                    animationSpec = if (still) tween(0) else spring(stiffness = Spring.StiffnessMediumLow),
                    label = "greetAlpha",
                )
                // Only the centred row gets a state description, so it is the one announced with
                // the offered label.
                val rowSemantics = Modifier
                    .fillMaxWidth()
                    .height(rowHeight)
                    .clickable(
                        role = Role.RadioButton,
                        onClick = { onTap(i) },
                    )
                    .semantics { if (selected) stateDescription = offeredLabel }
                Box(rowSemantics, contentAlignment = Alignment.Center) {
                    Text(
                        text = greeting.text,
                        fontSize = 26.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (selected) scheme.onSurface else scheme.onSurfaceVariant,
                        modifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = alpha },
                    )
                }
            }
        }
        // Gradient fades at the top and bottom edges of the wheel.
        val surface = scheme.background
        // The canvas is drawn after the list, so the fades sit above the rows. Its semantics are
        // cleared so screen readers skip this purely visual layer.
        Canvas(Modifier.fillMaxSize().clearAndSetSemantics { }) {
            // Each fade covers 26% of the wheel's height. On a 400px-tall wheel that is a 104px
            // fade at both the top and the bottom.
            val fade = size.height * 0.26f
            drawRect(
                Brush.verticalGradient(listOf(surface, surface.copy(alpha = 0f)), 0f, fade),
                size = size.copy(height = fade),
            )
            drawRect(
                Brush.verticalGradient(
                    listOf(surface.copy(alpha = 0f), surface),
                    size.height - fade,
                    size.height,
                ),
                topLeft = Offset(0f, size.height - fade),
                size = size.copy(height = fade),
            )
        }
    }
}
