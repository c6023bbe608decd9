/*
 * Builds the community invite text from the group's name, handle and, for an owner, its invite
 * code, then lets the user share it or send it directly to picked contacts. Sending follows one of
 * two routes, chosen by InviteSendRules.asksFirst: a confirmation dialog that sends at once, or an
 * undoable hold driven by the undo flag and a LaunchedEffect. Every route ends in send(), which
 * loops SignalMessaging.sendText over the picked ids and reports a count. The flags picked, undo,
 * sending and sendResult are shared by the buttons, the picker and the effects. Leaving the
 * composition while a hold is armed sends on a detached scope instead.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Invite dialog for a community: a shareable plain-text invite that names it and shows
 * its `@handle`, plus a send-to-friends picker capped at 20 recipients. A send is held
 * for five seconds first so it can still be undone.
 *
 * [justCreated] picks the create-flow wording for the title and the dismiss button.
 */
@Composable
fun CommunityInviteDialog(groupId: String, justCreated: Boolean = false, onClose: () -> Unit) {
    // One context serves sending, sharing and resource lookups for the result text.
    val ctx = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // A missing group falls back to a localized name and an empty handle, and an empty handle
    // disables both sending and sharing.
    val group = remember(groupId) { SignalMessaging.group(groupId) }
    val name = group?.name ?: stringResource(R.string.comm_this_community)
    val handle = group?.community?.handle.orEmpty()
    val me = SignalMessaging.myAccountId()

    // The invite code, fetched only for the owner on an invite community.
    val inviteCode = remember(groupId) {
        // Because this is remembered per groupId, ownership and the join rule are read once and
        // are not rechecked while the dialog stays open.
        if (group?.community?.ownerAccountId == me &&
            SignalMessaging.communityRules(groupId).join == "invite") {
            SignalMessaging.inviteCode(groupId)
        } else null
    }
    val inviteLineTpl = stringResource(R.string.grp_invite_message)
    val codeLineTpl = stringResource(R.string.grp_invite_code_line)
    // Rebuilt on each recomposition from the two localized templates, and this one string is what
    // is previewed, shared and sent.
    val message = CommunityInvites.message(name, handle, inviteCode, inviteLineTpl, codeLineTpl)
    // Friends who can be invited, as contacts, in the order CommunityInvites.candidates returns.
    val candidates = remember(groupId) {
        // Candidates come back as account ids; each is mapped back to its inbox contact by linear
        // search. Ids with no inbox entry are dropped, and the first match wins when ids repeat.
        val inbox = SignalMessaging.inbox().map { it.first }
        CommunityInvites.candidates(
            inbox.map { it.accountId },
            group?.members?.toSet().orEmpty(),
            me,
        ).mapNotNull { id -> inbox.firstOrNull { it.accountId == id } }
    }
    // Account ids in the order they were toggled; this drives the checkboxes, the counter label
    // and who send() targets.
    val picked = remember { mutableStateOf(emptyList<String>()) }
    // Shows the second dialog below when the send rule asks for confirmation first.
    val confirmSend = remember { mutableStateOf(false) }
    // Set while a send is held for five seconds and can still be undone.
    val undo = remember { mutableStateOf(false) }
    // True while send() is looping; it locks dismissal, sharing, toggling and the send button.
    val sending = remember { mutableStateOf(false) }
    // Result line for the last send, cleared when a new send starts.
    val sendResult = remember { mutableStateOf<String?>(null) }

    // Leaving the composition during the hold sends right away on a standalone IO scope.
    val undoNow = rememberUpdatedState(undo.value)
    val pickedNow = rememberUpdatedState(picked.value)
    val textNow = rememberUpdatedState(message)
    DisposableEffect(Unit) {
        onDispose {
            if (undoNow.value) {
                // The application context outlives the dialog's host, so the detached send below
                // does not hold that host.
                val appCtx = ctx.applicationContext ?: ctx
                val recips = pickedNow.value
                val text = textNow.value
                // A fresh scope is used because the composition's scope is cancelled on dispose.
                // The sends go on after the dialog is gone, and no result is counted or shown.
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    recips.forEach { id -> SignalMessaging.sendText(appCtx, id, text) }
                }
            }
        }
    }

    // The recipient list is copied before launching, so toggles made during the loop do not change
    // who receives the text. The scope is tied to the composition, so leaving mid-loop stops the
    // remaining sends.
    fun send() {
        val recipients = picked.value
        sending.value = true
        sendResult.value = null
        scope.launch {
            var ok = 0
            for (id in recipients) {
                // A null return from sendText counts as success. For example, with 3 recipients
                // and one non-null result, ok is 2 and the partial message reports 2 sent and 1
                // not sent.
                if (SignalMessaging.sendText(ctx, id, message) == null) ok++
            }
            sending.value = false
            // Clearing the picks resets every checkbox and disables Send until something is picked
            // again.
            picked.value = emptyList()
            sendResult.value = if (ok == recipients.size) {
                ctx.resources.getQuantityString(R.plurals.grp_sent_to, ok, ok)
            } else {
                ctx.getString(R.string.grp_sent_some, ok, recipients.size - ok)
            }
        }
    }

    // The hold: five seconds after arming, send unless it was undone meanwhile.
    LaunchedEffect(undo.value) {
        if (undo.value) {
            // Tapping Undo changes the key, which cancels this coroutine during the delay; the
            // second check is an extra guard.
            delay(5_000)
            if (undo.value) {
                // The flag is cleared before sending so that a later dispose does not send a
                // second time. send() launches on the composition scope, not this effect's, so the
                // restart caused by the key change does not cancel it.
                undo.value = false
                send()
            }
        }
    }

    AppAlertDialog(
        onDismissRequest = { if (!sending.value) onClose() },
        confirmButton = {
            if (undo.value) {
                TextButton(
                    onClick = { undo.value = false },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.grp_undo_send)) }
            } else {
                // The button needs at least one pick, a non-empty handle and no send in progress.
                val canSend = picked.value.isNotEmpty() && handle.isNotEmpty() && !sending.value
                Button(
                    onClick = {
                        if (InviteSendRules.asksFirst(picked.value.size)) {
                            confirmSend.value = true
                        } else {
                            undo.value = true
                        }
                    },
                    enabled = canSend,
                ) { Text(if (sending.value) stringResource(R.string.grp_sending)
                    else stringResource(R.string.grp_send_count, picked.value.size)) }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !sending.value) {
                Text(if (justCreated) stringResource(R.string.grp_not_now)
                    else stringResource(R.string.action_done))
            }
        },
        icon = { Icon(Icons.Default.Share, contentDescription = null) },
        title = { Text(stringResource(R.string.grp_invite_friends)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    if (justCreated) stringResource(R.string.grp_invite_ready, name)
                    else stringResource(R.string.grp_invite_to, name),
                    fontWeight = FontWeight.SemiBold,
                )
                Surface(shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant) {
                    Text(message, modifier = Modifier.padding(10.dp),
                        fontSize = AppType.bodySmall)
                }
                val shareCtx = ctx
                val canShare = handle.isNotEmpty() && !sending.value
                // Sharing uses the system chooser with the same message text; any exception from
                // startActivity is dropped without feedback.
                OutlinedButton(
                    onClick = {
                        runCatching {
                            shareCtx.startActivity(
                                android.content.Intent.createChooser(
                                    android.content.Intent(android.content.Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(android.content.Intent.EXTRA_TEXT, message),
                                    shareCtx.getString(R.string.grp_invite_friends),
                                )
                            )
                        }
                    },
                    enabled = canShare,
                ) { Text(stringResource(R.string.grp_invite_friends)) }
                Text(stringResource(R.string.grp_invite_join_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium)

                // The 20 here is the same cap that canToggle enforces below.
                Text(stringResource(R.string.grp_friends_count, picked.value.size, 20),
                    modifier = Modifier.padding(top = 6.dp),
                    fontWeight = FontWeight.SemiBold)
                if (candidates.isEmpty()) {
                    Text(stringResource(R.string.grp_no_friends_yet),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.bodySmall)
                }
                candidates.forEach { c ->
                    val on = c.accountId in picked.value
                    // A checked row can always be unchecked; unchecked rows are disabled once 20
                    // are picked. For example, at 20 picks only the 20 checked rows stay enabled.
                    val canToggle = on || picked.value.size < 20
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = on,
                                enabled = !sending.value && canToggle,
                                role = Role.Checkbox,
                                onValueChange = {
                                    picked.value = CommunityInvites.toggle(picked.value, c.accountId)
                                },
                            )
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ContactAvatar(c, size = 32)
                        Spacer(Modifier.width(10.dp))
                        // The label falls back from the display name, to "@" plus the username, to
                        // the first eight characters of the account id.
                        val displayName = c.displayName ?: c.username?.let { "@$it" }
                            ?: c.accountId.take(8)
                        Text(displayName, modifier = Modifier.weight(1f),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The null handler leaves clicks to the row's toggleable, so the checkbox
                        // only reflects state and one tap cannot toggle twice.
                        Checkbox(checked = on, onCheckedChange = null,
                            enabled = !sending.value && canToggle)
                    }
                }
                Text(stringResource(R.string.grp_invite_private_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium)

                // The result stays visible until the next send clears it.
                sendResult.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary,
                        fontSize = AppType.bodySmall)
                }
            }
        },
    )

    // Confirming here calls send() directly, so this route has no undo window. The title is
    // pluralized on the current pick count.
    if (confirmSend.value) {
        AppAlertDialog(
            onDismissRequest = { confirmSend.value = false },
            confirmButton = {
                Button(onClick = {
                    confirmSend.value = false
                    send()
                }) { Text(stringResource(R.string.grp_send_entity)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmSend.value = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(pluralStringResource(R.plurals.grp_send_invite_to, picked.value.size, picked.value.size)) },
            text = { Text(stringResource(R.string.grp_invite_private_note)) },
        )
    }
}
