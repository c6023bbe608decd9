package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The bottom-navigation icon with the app's motion character applied: a
 * pop on selection plus a slight lift, both collapsing to the resting
 * state under reduced motion.
 */
@Composable
fun MidnightNavIcon(
    selected: Boolean,
    icon: ImageVector,
    contentDescription: String? = null,
) {
    val reduced = rememberReducedMotion()
    val pop = remember { Animatable(1f) }
    // This is a plain remembered array rather than mutable state, so clearing the flag does not
    // trigger recomposition.
    val first = remember { booleanArrayOf(true) }
    // The effect relaunches whenever selected or reduced changes, and the previous run is
    // cancelled, so a new key interrupts a running pop.
    LaunchedEffect(selected, reduced) {
        // Skip the pop on the initial composition.
        if (first[0]) { first[0] = false; return@LaunchedEffect }
        if (!selected || reduced) {
            // snapTo also stops an in-flight pop, so a deselected or reduced icon rests at 1f
            // immediately.
            pop.snapTo(1f)
        } else {
            // Shrink to 0.82, then spring back to the resting scale.
            pop.snapTo(0.82f)
            // reduced is known to be false on this branch.
            pop.animateTo(1f, Motion.pop(reduced = false))
        }
    }
    val lift by animateFloatAsState(
        targetValue = if (selected && !reduced) -1.5f else 0f,
        animationSpec = Motion.standard(reduced, 150),
        label = "nav-lift",
    )
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = Modifier.graphicsLayer {
            scaleX = pop.value
            scaleY = pop.value
            // lift is in dp, and multiplying by density converts it to pixels. For example, -1.5
            // at density 2.0 moves the icon 3 px up.
            translationY = lift * density
        },
    )
}

/**
 * Bottom-nav icon for a destination. In normal mode this is just the icon
 * (with [MidnightNavIcon]'s motion). With `iconOnly = true` the icon carries
 * the tab's label as its content description and shows it in a plain
 * [TooltipBox].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MidnightTabIcon(
    selected: Boolean,
    icon: ImageVector,
    label: String,
    iconOnly: Boolean,
) {
    if (!iconOnly) {
        MidnightNavIcon(selected = selected, icon = icon)
        return
    }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        // Icon-only mode shows no visible text, so the label also serves as the spoken
        // description.
        MidnightNavIcon(selected = selected, icon = icon, contentDescription = label)
    }
}
