/*
 * Shows a confirmation dialog before a call that leaves the app's encrypted calling. When
 * `PhoneSetup.held` is true, the native variant places the call itself through `PhoneSetup`, or
 * first opens the setup dialog if calls can't yet be placed. Otherwise the dialog resolves a
 * handoff app on the IO dispatcher while the screen is resumed and names that app. On confirmation
 * it opens the app and records an outgoing handoff in the recents. The `failed` flag and the
 * `retry` counter let the user resolve the app again after it is missing or fails to open.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CallRecents
import com.renvotro.midnightmessenger.calling.CallRecentsModel
import com.renvotro.midnightmessenger.calling.PhoneHandoff
import com.renvotro.midnightmessenger.calling.PhoneHandoffs
import com.renvotro.midnightmessenger.calling.PhoneNumber
import com.renvotro.midnightmessenger.calling.PhoneSetup
import com.renvotro.midnightmessenger.calling.RecentCall
import com.renvotro.midnightmessenger.calling.RecentDirection
import com.renvotro.midnightmessenger.calling.RecentKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

@Composable
fun CarrierCallReview(number: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // The native dialog takes over on this path, so none of the state remembered below is created
    // here.
    if (PhoneSetup.held(context)) {
        NativeCarrierCallReview(number, onClose)
        return
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Every value keyed on `number` starts fresh when a different number is shown, so a failure or
    // loaded app from one number never carries over to the next.
    var details by remember(number) { mutableStateOf(false) }
    var failed by remember(number) { mutableStateOf(false) }
    // `retry` is only a restart signal: it is a key of the effect below, so bumping it cancels the
    // running lookup and starts a new one.
    var retry by remember(number) { mutableIntStateOf(0) }
    var handoff by remember(number) { mutableStateOf<PhoneHandoff?>(null) }
    var loading by remember(number) { mutableStateOf(true) }
    val normalized = remember(number) { PhoneNumber.normalize(number) }
    LaunchedEffect(number, lifecycle, retry) {
        // Resolve the handoff app again each time the screen is resumed; drop it when paused.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            loading = true
            // Clearing the result first keeps Continue disabled and hides the old app label while
            // the new lookup runs.
            handoff = null
            // A null result means no app could take the handoff, which the unavailable message
            // below reports once loading ends.
            handoff = withContext(Dispatchers.IO) { PhoneHandoffs.review(context, number) }
            loading = false
            // Suspending here keeps the block alive until the lifecycle drops below RESUMED or an
            // effect key changes; either way the `finally` clears the result, and the next resume
            // looks the app up again.
            try {
                awaitCancellation()
            } finally {
                handoff = null
            }
        }
    }
    AppAlertDialog(
        onDismissRequest = onClose,
        title = {},
        text = {
            Column(
                Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A number that doesn't normalize is replaced by the cannot-dial text.
                Text(
                    normalized ?: stringResource(R.string.call_review_cannot_dial),
                    style = MaterialTheme.typography.titleLarge,
                )
                if (loading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                handoff?.let { selected ->
                    Text(
                        stringResource(R.string.call_review_opens_app, selected.appLabel),
                    )
                }
                Text(
                    stringResource(R.string.call_review_not_encrypted),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { details = !details }) {
                    Text(
                        stringResource(
                            if (details) R.string.call_review_hide_details
                            else R.string.call_review_about,
                        ),
                    )
                }
                if (details) {
                    Text(
                        stringResource(R.string.call_review_details),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // For example, after the lookup returns null, `loading` is false and `handoff` is
                // null, so the error text and Retry show. After an app that fails to open,
                // `failed` is true and they show as well.
                if (!loading && (failed || handoff == null)) {
                    Text(
                        stringResource(R.string.call_review_app_unavailable),
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Clearing `failed` before bumping `retry` lets Continue re-enable once the
                    // restarted lookup finds an app.
                    TextButton(onClick = { failed = false; retry += 1 }) {
                        Text(stringResource(R.string.retry))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val selected = handoff
                    if (selected != null && PhoneHandoffs.open(context, selected)) {
                        // Recorded only after `open` reports success, with the current time, a
                        // zero duration and the handoff's own number rather than the raw `number`
                        // argument.
                        CallRecents.record(
                            RecentCall(
                                CallRecentsModel.newId(),
                                RecentKind.HANDOFF,
                                RecentDirection.OUTGOING,
                                System.currentTimeMillis(),
                                0,
                                selected.number,
                            ),
                        )
                        onClose()
                    } else {
                        // Setting both flags disables Continue and brings up the error text with
                        // Retry.
                        failed = true
                        handoff = null
                    }
                },
                enabled = !loading && !failed && handoff != null,
            ) { Text(stringResource(R.string.call_review_continue)) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.cancel)) }
        },
    )
}

@Composable
private fun NativeCarrierCallReview(number: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Only `failed` resets with the number; `setup` is remembered without a key.
    var failed by remember(number) { mutableStateOf(false) }
    var setup by remember { mutableStateOf(false) }
    // The setup dialog replaces this one entirely; closing it clears `setup` and shows the review
    // again.
    if (setup) {
        PhoneSetupDialog(onClose = { setup = false })
        return
    }
    AppAlertDialog(
        onDismissRequest = onClose,
        title = {},
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Continue below is disabled whenever this normalization returns null, so an
                // invalid number can only be cancelled.
                Text(
                    PhoneNumber.normalize(number)
                        ?: stringResource(R.string.call_review_invalid_number),
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(stringResource(R.string.call_review_native_not_encrypted))
                if (failed) {
                    Text(stringResource(R.string.call_review_native_failed))
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!PhoneSetup.canPlace(context)) {
                        // When calls can't be placed yet, the setup dialog opens instead of
                        // calling.
                        setup = true
                    } else if (PhoneSetup.place(context, number)) {
                        onClose()
                    } else {
                        // The dialog stays open with the failure text, so Continue can be pressed
                        // again.
                        failed = true
                    }
                },
                enabled = PhoneNumber.normalize(number) != null,
            ) { Text(stringResource(R.string.call_review_continue)) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.cancel)) } },
    )
}
