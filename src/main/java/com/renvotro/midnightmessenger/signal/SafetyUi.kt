/*
 * Holds the safety dialogs and screens: confirming a block, sending a report, the placeholder for
 * a blocked message, the safety screen and the list of blocked accounts. Each dialog keeps its own
 * busy flag and does its work on a remembered coroutine scope. While that work runs, closing is
 * ignored and the buttons are disabled. The safety screen and the blocked list swap in place
 * through a remembered flag, with no navigation stack. The blocked list is read at composition
 * time and read again only when its revision counter changes.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

/**
 * Asks before blocking [target]. Block runs blockPeer, which closes the dialog through [onDismiss]
 * and then calls [onBlocked] once the block took effect, or says why it did not.
 */
@Composable
fun BlockConfirmDialog(target: String, onDismiss: () -> Unit, onBlocked: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a holder so that blockPeer can clear it when it finishes.
    val busy = remember { mutableStateOf(false) }
    // Resolved during composition because stringResource can't be called inside the coroutine; the
    // text is passed to blockPeer as its failure message.
    val blockFailed = stringResource(R.string.retry_blocked)
    // Both tapping outside and the cancel button are ignored or disabled while the block is in
    // flight.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        properties = DialogProperties(securePolicy = appSecurePolicy()),
        icon = SafetyUiComposableSingletons.`lambda-3`,
        title = { Text(SignalMessaging.displayNameOf(target)) },
        text = SafetyUiComposableSingletons.`lambda-4`,
        confirmButton = {
            TextButton(
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    scope.launch { blockPeer(context, target, onDismiss, onBlocked, blockFailed, busy) }
                },
                content = SafetyUiComposableSingletons.`lambda-1`,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value, content = SafetyUiComposableSingletons.`lambda-2`)
        },
    )
}

/**
 * Reports [target] to the team. The report carries their latest message in the group [groupId]
 * (or in the private chat with them), which is what the team reviews. Done closes through [onDone].
 */
@Composable
fun SafetyReportDialog(target: String, groupId: String?, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // There are three states: ready to send, busy while sending, and sent. After a send, the
    // confirm button becomes the done button and the dismiss button goes away.
    var busy by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDone() },
        properties = DialogProperties(securePolicy = appSecurePolicy()),
        title = { Text(SignalMessaging.displayNameOf(target)) },
        text = if (sent) SafetyUiComposableSingletons.`lambda-7` else ({ Text(error ?: stringResource(R.string.chat_actions_report_team)) }),
        confirmButton = {
            if (sent) {
                TextButton(onClick = onDone, content = SafetyUiComposableSingletons.`lambda-6`)
            } else {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            // The conversation searched depends on where the report was started:
                            // the group thread when groupId is set, and the private chat with
                            // target otherwise.
                            val thread = if (groupId != null) SignalMessaging.groupConversation(groupId)
                                else SignalMessaging.conversation(target)
                            // The evidence is the newest incoming message. In a group it must also
                            // come from target; for example, in the thread [from target, from
                            // someone else, sent by you] the first message is picked. In a private
                            // chat, any incoming message counts.
                            val evidence = thread.lastOrNull { !it.outgoing && (groupId == null || it.fromAccountId == target) }
                            // Without evidence no report is made and a message says so. Otherwise
                            // report returns null on success or an error text, and this decides
                            // the sent state.
                            error = if (evidence == null) context.getString(R.string.sigb_report_nothing)
                                else SignalMessaging.report(context, evidence, "safety")
                            sent = error == null
                            // busy is cleared on both outcomes, so a failed report can be retried.
                            busy = false
                        }
                    },
                    content = SafetyUiComposableSingletons.`lambda-5`,
                )
            }
        },
        dismissButton = {
            if (!sent) TextButton(onClick = onDone, enabled = !busy, content = SafetyUiComposableSingletons.`lambda-2`)
        },
        modifier = Modifier,
    )
}

/** Stands in for a message from someone you blocked; tapping shows it once ([onReveal]). */
@Composable
fun BlockedMessagePlaceholder(onReveal: () -> Unit) {
    // The whole placeholder is one button, and a tap hands control to onReveal.
    TextButton(onClick = onReveal, content = { SafetyUiComposableSingletons.`lambda-11`() })
}

/**
 * Safety: what the app does about unwanted contact, the people you blocked (opened from here),
 * and how reports reach the team.
 */
@Composable
fun SafetyScreen(onBack: () -> Unit) {
    // While blocked is set, the blocked list replaces this screen through an early return. Back on
    // that list only clears the flag.
    var blocked by remember { mutableStateOf(false) }
    if (blocked) {
        BlockedPeopleScreen(onBack = { blocked = false })
        return
    }
    // This screen registers its BackHandler only when it is composed, so while the list is shown,
    // the list's own handler takes the back gesture.
    androidx.activity.compose.BackHandler(onBack = onBack)
    androidx.compose.foundation.layout.Column(Modifier.fillMaxSize()) {
        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            androidx.compose.material3.IconButton(onClick = onBack, content = SafetyUiComposableSingletons.`lambda-12`)
            Text(stringResource(R.string.you_safety_title), style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
        }
        Text(
            stringResource(R.string.you_safety_detail),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // The whole row is clickable and opens the blocked list.
        androidx.compose.material3.Surface(onClick = { blocked = true }, modifier = Modifier.fillMaxWidth()) {
            SafetyUiComposableSingletons.`lambda-13`()
        }
        androidx.compose.foundation.layout.Box(Modifier.padding(16.dp)) { SafetyUiComposableSingletons.`lambda-7`() }
    }
}

/** The accounts you blocked, each with a way to unblock them. */
@Composable
fun BlockedPeopleScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumping revision re-keys the remember below, which is the only thing that makes the blocked
    // list be read again.
    var revision by remember { mutableStateOf(0) }
    // The list is read during composition and kept until revision changes, so a block made
    // elsewhere shows only after a re-read.
    val blocked = remember(revision) { SignalMessaging.blockedList() }
    androidx.activity.compose.BackHandler(onBack = onBack)
    androidx.compose.foundation.layout.Column(Modifier.fillMaxSize()) {
        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            androidx.compose.material3.IconButton(onClick = onBack, content = SafetyUiComposableSingletons.`lambda-14`)
            Text(stringResource(R.string.you_blocked_title), style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
        }
        // An empty list shows the explanatory text instead of rows.
        if (blocked.isEmpty()) {
            Text(stringResource(R.string.you_blocked_detail), modifier = Modifier.padding(16.dp))
        }
        blocked.forEach { person ->
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                ContactAvatar(person, 40)
                Text(contactTitle(person, withUsername = true), modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                TextButton(
                    onClick = { scope.launch { unblockPeer(context, person.accountId); revision++ } },
                    content = SafetyUiComposableSingletons.`lambda-15`,
                )
            }
        }
    }
}
