package com.renvotro.midnightmessenger.i18n

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Lays out the greeting wall's banner, content and footer areas below the airmail edge.
@Composable
private fun BoxWithConstraintsScope.GreetingWallContent(
    banner: @Composable (Modifier, Dp) -> Unit,
    content: @Composable (Modifier) -> Unit,
    footer: @Composable (Modifier) -> Unit,
) {
    // Short, wide viewports put the banner and footer beside the content;
    // all others stack banner, content and footer in a bounded-width column.
    val shortWide = maxWidth > maxHeight && maxHeight < 520.dp
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 5dp edge sits above both layouts.
        AirmailEdge(Modifier.fillMaxWidth().height(5.dp))
        if (shortWide) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Weights 1.1 to 1 give this column about 52% of the row width.
                Column(
                    modifier = Modifier.weight(1.1f).fillMaxHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The banner's weight lets it take the column height the footer leaves. Its
                    // size hint is 30% of the viewport height, so a 400dp-tall view gives 120dp.
                    banner(
                        Modifier.fillMaxWidth().weight(1f),
                        (maxHeight * 0.30f),
                    )
                    footer(Modifier.widthIn(max = 520.dp).fillMaxWidth())
                }
                content(Modifier.weight(1f).fillMaxHeight().padding(vertical = 8.dp))
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().widthIn(max = 600.dp)
                    .align(Alignment.CenterHorizontally),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The stacked banner gets a 14% height hint, so an 800dp-tall view gives 112dp.
                banner(Modifier.fillMaxWidth(), (maxHeight * 0.14f))
                // Content takes whatever height the banner and footer leave, which keeps the
                // footer at the bottom.
                content(Modifier.weight(1f).fillMaxWidth())
                footer(Modifier.fillMaxWidth())
            }
        }
    }
}
