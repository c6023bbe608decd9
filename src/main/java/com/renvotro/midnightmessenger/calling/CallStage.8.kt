/*
 * Lays out a call screen by picking one of two arrangements from the space it has: side by side
 * when wider than tall, stacked otherwise. Callers fill three slots. The top slot gets a Boolean
 * that is true only in the wide arrangement. The optional orb appears only in the stacked
 * arrangement. Controls always sit on the right or at the bottom. In the stacked arrangement,
 * every lift and gap scales with the stage height but is capped, with smaller caps when the layout
 * is compact.
 */
package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun CallStageLayout(
    modifier: Modifier = Modifier,
    top: @Composable ColumnScope.(Boolean) -> Unit,
    orb: (@Composable ColumnScope.() -> Unit)? = null,
    controls: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize().safeDrawingPadding()) {
        val density = LocalDensity.current
        // A square space counts as not wide, so it gets the stacked arrangement.
        val wide = maxWidth > maxHeight
        val shortHeight = maxHeight < 680.dp
        val largeFont = density.fontScale > 1.25f
        // Compact means either too little height or a font scale above 1.25. For example, font
        // scale 1.3 on an 800dp-tall screen is compact.
        val compact = shortHeight || largeFont

        if (wide) {
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both halves use weight 1f, so they split the width evenly. Each half scrolls
                // vertically so tall content is not clipped in short landscape windows.
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    Column(
                        Modifier.verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) { top(true) }
                }
                Spacer(Modifier.width(16.dp))
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    Column(
                        Modifier.verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) { controls() }
                }
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Weight makes this stage take whatever height is left after the controls and the
                // 12dp and 8dp spacers below it are measured.
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    val stageHeight = maxHeight
                    val controlMaxLift = if (compact) 28.dp else 104.dp
                    val controlLift =
                        (stageHeight * if (orb != null) 0.18f else 0.32f).coerceAtMost(controlMaxLift)
                    val topMaxClearance = if (orb != null) {
                        if (compact) 104.dp else 132.dp
                    } else {
                        if (compact) 32.dp else 46.dp
                    }
                    // With no orb and a 500dp stage, the lift is 160dp capped to 104dp, so 62 +
                    // 104 + 12 = 178dp, which is then capped to 46dp.
                    val controlTopClearance = (62.dp + controlLift + 12.dp)
                        .coerceAtMost(topMaxClearance)
                    // For a 600dp stage this is 120dp, capped to 104dp, or to 28dp when compact.
                    val orbLift = (stageHeight * 0.20f).coerceAtMost(if (compact) 28.dp else 104.dp)
                    val orbOversize = if (compact) 12.dp else 28.dp

                    if (orb != null) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = (stageHeight * 0.03f).coerceAtMost(30.dp))
                                .padding(horizontal = if (compact) 8.dp else 16.dp),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            // Here maxWidth is the stage width, so the square orb area is as wide
                            // as the stage plus the oversize and can extend past the horizontal
                            // padding.
                            Box(Modifier.size(maxWidth + orbOversize), contentAlignment = Alignment.Center) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) { orb() }
                            }
                        }
                        // This Box is layered over the orb, not placed after it. The top content
                        // is pushed down to stage height minus orbLift, but never less than 38dp.
                        // A 600dp stage puts it 496dp down.
                        Box(
                            Modifier.padding(top = (stageHeight - orbLift).coerceAtLeast(38.dp)),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) { top(false) }
                        }
                    } else {
                        // On a 600dp stage this gap is 18dp normally, or about 7dp when compact,
                        // and never more than 40dp.
                        val topGap = (stageHeight * if (compact) 0.012f else 0.03f).coerceAtMost(40.dp)
                        Column(
                            Modifier
                                .fillMaxSize()
                                .padding(end = controlTopClearance),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Spacer(Modifier.height(topGap))
                            top(false)
                        }
                    }
                }
                // The controls sit below the stage with fixed gaps and take their natural height.
                Spacer(Modifier.height(12.dp))
                controls()
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
