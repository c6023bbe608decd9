/*
 * Renders a labelled switch for private chats, whose changes launch SignalMessaging.setEnabled in
 * the composition's scope; its checked value comes from the caller or, by default, from the
 * collected messaging state.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState

/** The overview switch that turns private chats on or off. */
@Composable
internal fun PrivateChatsSwitch(
    // Without a value from the caller, the switch follows the messaging state: anything but Off is on.
    enabled: Boolean = SignalMessaging.state.collectAsState().value != SignalState.Off,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The switch is controlled: a tap only requests the change, and it shows the new position once
    // enabled changes, through the collected state or the caller.
    val toggle: (Boolean) -> Unit = { on ->
        scope.launch { SignalMessaging.setEnabled(context, on) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.private_chats_title),
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
        )
        // The label takes the remaining width through its weight, which keeps the switch at the
        // row's end.
        Switch(checked = enabled, onCheckedChange = toggle)
    }
}
