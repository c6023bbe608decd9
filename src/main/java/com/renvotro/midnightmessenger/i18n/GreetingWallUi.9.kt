package com.renvotro.midnightmessenger.i18n

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppType

@Composable
private fun WheelRow(
    g: GreetingWall.Greeting,
    index: Int,
    settled: Boolean,
    rowHeight: Dp,
    wheel: LazyListState,
    reduceMotion: Boolean,
    offeredStateDescription: String,
    onSettle: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Direction comes from the greeting, not the app locale.
    val layout = if (g.rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr

    // Each row bends along the wheel, driven off the list's own layout info.
    val row = Modifier
        .fillMaxWidth()
        .height(rowHeight)
        .padding(horizontal = 36.dp)
        .graphicsLayer {
            val layout = wheel.layoutInfo
            val item = layout.visibleItemsInfo.firstOrNull { it.index == index }
            val centre = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
            // Distance from the viewport centre, measured in row heights: offset 200, size 100,
            // centre 300 gives (200 + 50 - 300) / 100 = -0.5. A row missing from the visible items
            // counts as centred, and the size floor of 1 avoids dividing by zero.
            val offset = item?.let { (it.offset + it.size / 2f - centre) / it.size.coerceAtLeast(1) } ?: 0f
            // Capping at three rows keeps the scale at 0.7 or more.
            val off = kotlin.math.abs(offset).coerceAtMost(3f)
            val fit = 1f - 0.10f * off

            // A row at the centre is the largest and solid. Rows away from it recede and thin.
            scaleX = fit
            scaleY = fit
            // At three rows this works out to 0.1, so the floor of 0.15 keeps far rows faintly
            // visible.
            alpha = (1f - off * 0.30f).coerceIn(0.15f, 1f)
            // Tilt keeps the sign, so rows above and below lean opposite ways, up to 30 degrees.
            // Reduced motion drops only the tilt.
            if (!reduceMotion) rotationX = -offset.coerceIn(-3f, 3f) * 10f
        }
        .selectable(
            selected = settled,
            role = Role.RadioButton,
            onClick = onSettle,
        )
        .semantics {
            // Only offered rows get the extra spoken state, matching the dot drawn below.
            if (g.offered) stateDescription = offeredStateDescription
        }

    // Each row carries its own direction.
    CompositionLocalProvider(LocalLayoutDirection provides layout) {
        Row(row, Arrangement.Center, Alignment.CenterVertically) {
            if (g.offered) {
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .size(6.dp)
                        .background(Color(0xFF3F7F7A), CircleShape),
                )
            }
            Text(
                text = g.endonym.inLanguage(g.tag),
                color = if (settled) colors.onBackground else colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    fontWeight = if (settled) FontWeight.SemiBold else FontWeight.Normal,
                    fontFamily = FontFamily.Serif,
                    fontSize = AppType.titleLarge,
                    textDirection = if (g.rightToLeft) TextDirection.Rtl else TextDirection.Ltr,
                ),
            )
        }
    }
}
