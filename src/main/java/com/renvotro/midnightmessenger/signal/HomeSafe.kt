package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/* --- Home Safe: one tap sends a check-in line to a few chosen contacts. The
 * chosen people, the optional note and the one-time confirmation are kept in
 * HomeSafeStore; pure logic in HomeSafeRules. Sends go through the same
 * sendText as any message. */

/** Key under which Home Safe's undo-send bar and held sends are registered. */
internal const val HOME_SAFE_KEY = "home-safe"

/** The accepted people who can receive a Home Safe check-in; own account, AI hosts and blocked people are handed to HomeSafeRules for filtering. */
private fun eligiblePeople(): List<String> = HomeSafeRules.eligible(
    SignalMessaging.acceptedPeople(),
    SignalMessaging.myAccountId(),
    SignalMessaging::isAiHost,
    SignalMessaging::isBlocked,
)

/**
 * Hosts the setup dialog, the one-time confirmation ask and the status line,
 * consumes a pending request, and runs the send.
 *
 * The sends go through the same sendText as any message. When undo send applies,
 * the fan-out is held until the grace window elapses or it is undone.
 */
@Composable
fun HomeSafeHost() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Resolved once here so the confirmation body and the sent text share the same base line.
    val s = stringResource(R.string.home_safe_message)
    // Same key as the hold in sendNow, so this bar controls Home Safe's held sends.
    UndoSendBar(HOME_SAFE_KEY)
    UndoSendReleaseOnLeave(HOME_SAFE_KEY)
    HomeSafeRequests.status?.let { line ->
        Text(
            text = line,
            fontSize = AppType.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                // liveRegion so screen readers announce the result.
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
        // Transient: clears after a few seconds like an undo toast, so old results
        // do not linger. Keyed on the line so a newer result restarts the timer.
        LaunchedEffect(line) {
            delay(6_000)
            // Cleared only if unchanged, so a newer result shown meanwhile is not wiped when this
            // older timer ends.
            if (HomeSafeRequests.status == line) HomeSafeRequests.status = null
        }
    }
    when (HomeSafeRequests.ask) {
        HomeSafeRequests.Ask.SETUP -> HomeSafeSetupDialog { HomeSafeRequests.ask = null }
        HomeSafeRequests.Ask.SEND -> {
            // Remembered while the SEND branch stays composed, so the list can go stale; sendNow
            // reads it again before sending.
            val people = remember { HomeSafeRules.current(HomeSafeStore.people(context), eligiblePeople()) }
            if (people.isEmpty()) {
                // No one left to receive, so setup opens instead of a send. It is set from an
                // effect because state should not change during composition.
                LaunchedEffect(Unit) { HomeSafeRequests.ask = HomeSafeRequests.Ask.SETUP }
            } else if (HomeSafeStore.confirmed(context)) {
                LaunchedEffect(Unit) {
                    // Cleared first so the next recomposition leaves the SEND branch and this
                    // effect does not fire again.
                    HomeSafeRequests.ask = null
                    // sendNow launches on the host's scope, not this effect's, so the send keeps
                    // running after clearing ask removes this branch and cancels the effect.
                    sendNow(context, s, scope)
                }
            } else {
                // Shown only until the first confirmed send; setConfirmed makes later requests
                // send straight away.
                AppAlertDialog(
                    onDismissRequest = { HomeSafeRequests.ask = null },
                    confirmButton = {
                        TextButton(onClick = {
                            HomeSafeStore.setConfirmed(context)
                            HomeSafeRequests.ask = null
                            sendNow(context, s, scope)
                        }) { Text(stringResource(R.string.home_safe_send)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { HomeSafeRequests.ask = null }) {
                            Text(stringResource(R.string.common_cancel))
                        }
                    },
                    title = { Text(stringResource(R.string.home_safe_confirm_title)) },
                    text = {
                        // Show the exact line (saved note appended, if any) next to who it goes to.
                        val message = HomeSafeRules.message(s, HomeSafeStore.note(context))
                        Text(
                            stringResource(
                                R.string.home_safe_confirm_body,
                                message,
                                people.joinToString(", ") { SignalMessaging.displayNameOf(it) }))
                    },
                )
            }
        }
        null -> {}
    }
}

private fun sendNow(context: Context, s: String, scope: CoroutineScope) {
    // Fresh read: the list may have changed since the dialog opened.
    val people = HomeSafeRules.current(HomeSafeStore.people(context), eligiblePeople())
    // Everyone may have been removed or blocked since the request, so setup opens again and
    // nothing is sent.
    if (people.isEmpty()) {
        HomeSafeRequests.ask = HomeSafeRequests.Ask.SETUP
        return
    }
    // Append the saved note at send time.
    val message = HomeSafeRules.message(s, HomeSafeStore.note(context))
    // The send is tied to HomeSafeHost's lifetime: if the host leaves composition, this scope is
    // cancelled and any unfinished sends stop.
    scope.launch {
        val deliver: suspend () -> Unit = {
            val failed = ArrayList<String>()
            for (p in people) {
                // A non-null result from sendText counts as a failure for that person; the status
                // line names only the failed people if any failed, otherwise everyone reached.
                if (SignalMessaging.sendText(context, p, message) != null) failed.add(p)
            }
            val ok = people - failed.toSet()
            HomeSafeRequests.status = if (failed.isEmpty())
                context.getString(R.string.home_safe_sent, ok.joinToString(", ") { SignalMessaging.displayNameOf(it) })
            else
                context.getString(R.string.home_safe_failed, failed.joinToString(", ") { SignalMessaging.displayNameOf(it) })
        }
        // When undo send applies, delivery waits inside hold under the same key as the bar above;
        // otherwise it runs at once.
        if (UndoSendRules.applies(PrivacyTricksStore.undoSend(context), false, true)) {
            val outcome = UndoSend.hold(HOME_SAFE_KEY, message) { deliver(); null }
            // Only an undo sets a status here; a delivered hold already set it inside deliver.
            if (outcome == UndoSend.Outcome.Undone)
                HomeSafeRequests.status = context.getString(R.string.home_safe_undone)
        } else deliver()
    }
}

/** Pick up to five people from the eligible list and an optional note, saved through HomeSafeStore. */
@Composable
private fun HomeSafeSetupDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // Read once while the dialog is open; changes to who is eligible show on the next opening.
    val eligible = remember { eligiblePeople() }
    // Saved people are narrowed to those still eligible, so someone no longer eligible drops out
    // on the next save.
    var sel by remember { mutableStateOf(HomeSafeRules.current(HomeSafeStore.people(context), eligible)) }
    var note by remember { mutableStateOf(HomeSafeStore.note(context)) }
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                HomeSafeStore.save(context, sel, note)
                onClose()
            }) { Text(stringResource(R.string.common_save)) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(stringResource(R.string.home_safe_setup_title)) },
        text = {
            Column(
                // Scrolls so the note field stays reachable with a long list.
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    stringResource(R.string.home_safe_setup_body),
                    fontSize = AppType.bodySmall,
                )
                // The 5 here must match the cap used in atCap.
                Text(
                    stringResource(R.string.home_safe_picked, sel.size, 5),
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
                if (eligible.isEmpty()) {
                    Text(
                        stringResource(R.string.home_safe_no_people),
                        fontSize = AppType.bodySmall,
                    )
                }
                for (acc in eligible) {
                    val checked = acc in sel
                    // Full checkbox semantics via the clickable's Role and state; the inner box stays unlabeled so "ticked" is not announced twice or before the name.
                    val atCap = !checked && sel.size >= 5
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            // 48dp minimum height on the whole row, so each tap target is large enough.
                            .heightIn(min = 48.dp)
                            // At the cap, unchecked rows genuinely disable (no no-op click). The enabled param carries the semantic.
                            .clickable(enabled = !atCap, role = Role.Checkbox, onClick = { sel = HomeSafeRules.toggle(sel, acc) })
                            .padding(vertical = 4.dp),
                    ) {
                        Checkbox(
                            checked = checked,
                            onCheckedChange = null,
                            enabled = !atCap,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(SignalMessaging.displayNameOf(acc))
                    }
                }
                // The note is capped at 80 characters.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(80) },
                    label = { Text(stringResource(R.string.home_safe_note_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        },
    )
}
