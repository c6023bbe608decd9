/*
 * Settings UI for the devices linked to the Signal account: a row that opens a dialog, where the
 * user can list, link and unlink devices. LinkedDevicesRow keeps one flag that mounts
 * LinkedDevicesDialog, and the dialog holds its own state: the current step, the device list,
 * error text, the id awaiting unlink and a reload counter. A LaunchedEffect keyed on that counter
 * fetches the list through SignalMessaging.linkedDevices, and both a finished link and an unlink
 * bump the counter so the list is fetched again. Linking walks List, Warn, Scan, Working and Code,
 * passing the scanned QR payload to SignalMessaging.linkDevice; unlinking first goes through a
 * second confirmation dialog.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * Settings row for the devices linked to the Signal account. It opens a dialog
 * that lists them, links a new one by scanning its QR code, and unlinks one.
 */
@Composable
fun LinkedDevicesRow() {
    // Closing the dialog removes it from composition and drops all its remembered state, so
    // reopening starts again at List with a fresh fetch.
    var showDialog by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.prof_linked_devices))
            Text(
                stringResource(R.string.prof_linked_devices_row_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
        TextButton(onClick = { showDialog = true }) {
            Text(stringResource(R.string.settings_manage))
        }
    }

    // The dialog is composed beside the Row, not inside it, and only while the flag is set; its
    // onClose is the only place the flag is cleared.
    if (showDialog) LinkedDevicesDialog(onClose = { showDialog = false })
}


@Composable
private fun LinkedDevicesDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var step by remember { mutableStateOf<LinkStep>(LinkStep.List) }
    // Each pair is a device id and a time in epoch milliseconds, as fed to Date. Null means the
    // fetch has not finished or returned no list.
    var devices by remember { mutableStateOf<List<Pair<Int, Long>>?>(null) }
    // Fetch, link and unlink failures all write this one field, and it is drawn under whichever
    // step is showing.
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null id composes the unlink confirmation dialog on top of this one.
    var pendingUnlink by remember { mutableStateOf<Int?>(null) }
    // The counter's value is never read. Each increment changes the effect key, so the effect runs
    // again. The initial 0 gives the first fetch.
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        val (items, err) = SignalMessaging.linkedDevices(ctx)
        devices = items
        // A successful fetch leaves any earlier error in place. The link button is the only place
        // that clears it.
        err?.let { error = it }
    }

    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.prof_linked_devices)) },
        confirmButton = {
            when (step) {
                // The link button appears only once a list has loaded. If the fetch yields no
                // list, only the Close button is offered.
                LinkStep.List -> if (devices != null) {
                    Button(onClick = {
                        error = null
                        step = LinkStep.Warn
                    }) { Text(stringResource(R.string.prof_link_new_device)) }
                }
                LinkStep.Warn -> Button(onClick = { step = LinkStep.Scan }) {
                    Text(stringResource(R.string.common_continue))
                }
                is LinkStep.Code -> Button(onClick = {
                    step = LinkStep.List
                    reload++
                }) { Text(stringResource(R.string.common_done)) }
                else -> {}
            }
        },
        dismissButton = {
            when (step) {
                LinkStep.List -> TextButton(onClick = onClose) {
                    Text(stringResource(R.string.common_close))
                }
                // Back returns to List without refetching. Leaving Scan takes SafetyQrCamera out
                // of composition.
                LinkStep.Warn, LinkStep.Scan -> OutlinedButton(onClick = { step = LinkStep.List }) {
                    Text(stringResource(R.string.common_back))
                }
                else -> {}
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Binding the step to s gives the smart cast that exposes s.code in the Code
                // branch.
                when (val s = step) {
                    LinkStep.List -> {
                        val list = devices
                        // Loading shows only while both list and error are null. A failed fetch
                        // with no list shows just the error text below.
                        if (list == null && error == null) {
                            Text(stringResource(R.string.state_loading), fontSize = AppType.bodySmall)
                        } else if (list != null) {
                            // Sorting by id puts device 1 first. Id 1 is labelled as this phone
                            // and gets neither a date line nor an Unlink button.
                            for (d in list.sortedBy { it.first }) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            if (d.first == 1) stringResource(R.string.prof_this_phone)
                                            else stringResource(R.string.prof_linked_device_n, d.first),
                                        )
                                        // A timestamp of 0 or below hides the date line. Otherwise
                                        // it is formatted as a medium date in the default locale.
                                        if (d.first != 1 && d.second > 0) {
                                            Text(
                                                stringResource(
                                                    R.string.prof_linked_on,
                                                    DateFormat.getDateInstance(DateFormat.MEDIUM)
                                                        .format(Date(d.second)),
                                                ),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                fontSize = AppType.labelMedium,
                                            )
                                        }
                                    }
                                    if (d.first != 1) {
                                        TextButton(onClick = { pendingUnlink = d.first }) {
                                            Text(stringResource(R.string.prof_unlink))
                                        }
                                    }
                                }
                            }
                        }
                        // The draft sync switch sits under the list in the List step whether or
                        // not the list has loaded.
                        DraftSyncSwitch()
                    }
                    LinkStep.Warn -> Text(
                        stringResource(R.string.prof_link_warning),
                        fontSize = AppType.bodySmall,
                    )
                    LinkStep.Scan -> {
                        Text(
                            stringResource(R.string.prof_link_scan_instructions),
                            fontSize = AppType.bodySmall,
                        )
                        // Switching to Working before the call means the next recomposition
                        // removes the camera, and the payload bytes are decoded as UTF-8 text for
                        // linkDevice.
                        SafetyQrCamera(
                            stringResource(R.string.prof_link_camera_prompt),
                        ) { payload ->
                            step = LinkStep.Working
                            // rememberCoroutineScope is cancelled when the dialog leaves
                            // composition, so closing it mid-link stops this coroutine before it
                            // sets a step.
                            scope.launch {
                                val (code, err) = SignalMessaging.linkDevice(
                                    ctx,
                                    String(payload, Charsets.UTF_8),
                                )
                                // A non-null code means success. Otherwise the error goes back to
                                // List; if both values are null, List shows no message.
                                if (code != null) {
                                    step = LinkStep.Code(code)
                                } else {
                                    error = err
                                    step = LinkStep.List
                                }
                            }
                        }
                    }
                    LinkStep.Working -> Text(
                        stringResource(R.string.prof_linking),
                        fontSize = AppType.bodySmall,
                    )
                    is LinkStep.Code -> {
                        Text(
                            stringResource(R.string.prof_link_code_intro),
                            fontSize = AppType.bodySmall,
                        )
                        // Digits are grouped in threes for reading. For example, "123456" becomes
                        // "123 456", and "1234567" becomes "123 456 7", because chunked leaves a
                        // shorter last group.
                        Text(
                            s.code.chunked(3).joinToString(" "),
                            fontSize = AppType.headlineMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            stringResource(R.string.prof_link_code_confirm),
                            fontSize = AppType.bodySmall,
                        )
                    }
                }
                // The error line follows the content of every step, including Warn and Code.
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppType.labelMedium,
                    )
                }
            }
        },
    )

    // The id appears in the title so the user sees which device number will be removed.
    pendingUnlink?.let { id ->
        AppAlertDialog(
            onDismissRequest = { pendingUnlink = null },
            title = { Text(stringResource(R.string.prof_unlink_title, id)) },
            text = { Text(stringResource(R.string.prof_unlink_body)) },
            confirmButton = {
                Button(onClick = {
                    pendingUnlink = null
                    scope.launch {
                        // The result is the error message, or null on success.
                        error = SignalMessaging.unlinkDevice(ctx, id)
                        // The list is reloaded whether the unlink succeeded or not. On success the
                        // error also becomes null.
                        reload++
                    }
                }) { Text(stringResource(R.string.prof_unlink_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingUnlink = null }) {
                    // Cancel and dismissing the dialog both only clear the pending id; no call is
                    // made.
                    Text(stringResource(R.string.common_cancel))
                }
            },
        )
    }
}
