/*
 * Holds composable lambdas for a chat composer: text labels read from string resources, a schedule
 * icon and previous/next arrow glyphs. Each is a property of a singleton object, so it is created
 * once and the same lambda instance is passed wherever it is used. Lambdas with a RowScope
 * receiver fit row-based slots such as button content; the two plain ones fit slots without that
 * receiver.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

internal object ComposableSingletonsChatComposerV2 {
    /**
     * stringResource is resolved during composition, so the label follows the current locale and
     * configuration.
     */
    val backLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_back)) }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
    /**
     * A null contentDescription makes the icon decorative, so accessibility services do not
     * announce it.
     */
    val scheduleIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Schedule, contentDescription = null) }
    val sendLaterLabel: @Composable () -> Unit = { Text(stringResource(R.string.compose_send_later)) }
    val pickLaterLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.compose_later_pick)) }
    val whenOnlineLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.compose_later_when_online)) }
    val scheduleLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.compose_later_schedule)) }
    // Single angle quotes used as previous / next arrows
    val previousArrow: @Composable RowScope.() -> Unit = { Text("‹", fontSize = AppType.titleLarge) }
    val nextArrow: @Composable RowScope.() -> Unit = { Text("›", fontSize = AppType.titleLarge) }
}
