/*
 * Shows a dialog with one switch for a group's host joins setting, a detail line and any error.
 * The switch starts from SignalMessaging.hostJoins and sends changes through
 * SignalMessaging.setHostJoins in a coroutine. Three pieces of remembered state connect these
 * steps: the shown value, a busy flag and the last error.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch

/**
 * Host-locked Joins toggle. An error returned by the change request is shown
 * below the switch and leaves the switch unchanged.
 */
@Composable
fun HostJoinsDialog(groupId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when the dialog first composes; a null result from hostJoins shows as off, the
    // same as false.
    val allowed = remember { mutableStateOf(SignalMessaging.hostJoins(groupId) == true) }
    // While true, the switch is disabled so a second toggle cannot start another request before
    // the first finishes.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.comm_close)) } },
        title = { Text(stringResource(R.string.comm_host_joins_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.comm_host_joins_switch), Modifier.weight(1f))
                    // The checked position follows the allowed state rather than the tapped value,
                    // so it stays put until the request succeeds.
                    Switch(
                        checked = allowed.value,
                        enabled = !busy.value,
                        onCheckedChange = { next ->
                            busy.value = true
                            error.value = null
                            scope.launch {
                                // A null result counts as success; any returned string becomes the
                                // message shown below the switch.
                                error.value = SignalMessaging.setHostJoins(context, groupId, next)
                                // On failure the allowed state keeps its old value, so the switch
                                // stays where it was.
                                if (error.value == null) allowed.value = next
                                busy.value = false
                            }
                        },
                    )
                }
                Text(
                    stringResource(R.string.comm_host_joins_detail),
                    fontSize = AppType.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Present only after a failed request, because each new toggle clears the error
                // before sending.
                error.value?.let {
                    Text(it, fontSize = AppType.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
