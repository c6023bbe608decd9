/*
 * Holds fixed composable lambdas for a cell network screen: the back and scan icons, button
 * labels, an on/off status label, an info icon, and a title and bulleted body. Each lambda is kept
 * in a val, so every read returns the same instance instead of building a new one. All visible
 * text comes from string resources, so it follows the app's current locale.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette

@Suppress("unused")
internal object ComposableSingletonsCellNetworkScreenKt {
    /**
     * The second argument is the content description that accessibility services read. The
     * auto-mirrored arrow flips in right-to-left layouts.
     */
    internal val `lambda$-1007485060`: @Composable () -> Unit =
        @Composable
        {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back),
            )
        }

    internal val `lambda$2073026890`: @Composable () -> Unit =
        @Composable
        {
            Icon(
                Icons.Default.QrCodeScanner, stringResource(R.string.cell_hub_scan),
            )
        }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this label can be
     * passed directly as button content.
     */
    internal val `lambda$360991247`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.cell_hub_your_cells))
        }

    internal val `lambda$-1882210180`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.cell_net_how_cells_work))
        }

    /**
     * The receiver and Boolean match AnimatedContent's content lambda, which gets the target
     * state. For example, true shows the "on" string and false shows the "off" string. Both may be
     * composed briefly while a transition runs.
     */
    internal val `lambda$425911495`: @Composable AnimatedContentScope.(Boolean) -> Unit =
        @Composable
        { isOn ->
            Text(
                text = if (isOn) stringResource(R.string.cell_net_switch_on) else stringResource(R.string.cell_net_switch_off),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodySmall,
            )
        }

    internal val `lambda$-139512672`: @Composable () -> Unit =
        @Composable
        {
            // The explicit tint replaces the default content color that Icon would otherwise use.
            Icon(
                Icons.Outlined.Info,
                stringResource(R.string.cell_net_what_is_cell),
                tint = MidnightPalette.ice,
            )
        }

    internal val `lambda$-2113558260`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.cell_net_got_it))
        }

    internal val `lambda$509018387`: @Composable () -> Unit =
        @Composable
        {
            Text(stringResource(R.string.cell_net_what_is_cell))
        }

    internal val `lambda$-1991763564`: @Composable () -> Unit =
        @Composable
        {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The order of this list fixes the order in which the points appear on screen.
                val points = listOf(
                    stringResource(R.string.cell_net_point_1),
                    stringResource(R.string.cell_net_point_2),
                    stringResource(R.string.cell_net_point_3),
                )

                for (point in points) {
                    Row {
                        // Each point starts with a bold bullet marker followed by two spaces, set
                        // in its own Text so only the marker is bold.
                        Text("\u2022  ", fontWeight = FontWeight.Bold)
                        Text(point)
                    }
                }
            }
        }

    internal val `lambda$90011495`: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(stringResource(R.string.action_close))
        }
}
