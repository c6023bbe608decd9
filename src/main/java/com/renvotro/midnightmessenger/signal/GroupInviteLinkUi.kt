@file:JvmName("GroupInviteLinkUiFile")

package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.signalpilot.GroupInviteLink
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What a group invite link opens, read through the account; a problem when it doesn't work. */
private suspend fun previewLink(parts: GroupInviteLink.Parts): SignalAccount.InviteLinkPreview =
    withContext(Dispatchers.IO) {
        val account = SignalMessaging.account
            ?: return@withContext SignalAccount.InviteLinkPreview.Problem(SignalMessaging.words(com.renvotro.midnightmessenger.R.string.notif_err_not_signed_in))
        runCatching { account.previewInviteLink(parts.link) }
            .getOrElse { SignalAccount.InviteLinkPreview.Problem(SignalMessaging.describe(it)) }
    }

/**
 * Shows the group a web invite link names ([WebLinkRequests.groupInviteRequest]) and joins it
 * (or asks to, when the group approves members first).
 */
@Composable
fun GroupInviteJoinHost(onOpenChat: (String) -> Unit) {
    val parts by WebLinkRequests.groupInviteRequest.collectAsState()
    parts?.let { GroupInviteJoinDialog(it, onOpenChat, onClose = { WebLinkRequests.closeGroupInvite() }) }
}

@Composable
private fun GroupInviteJoinDialog(parts: GroupInviteLink.Parts, onOpenChat: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var preview by remember(parts) { mutableStateOf<SignalAccount.InviteLinkPreview?>(null) }
    val asked = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(parts) { preview = previewLink(parts) }
    val ready = preview as? SignalAccount.InviteLinkPreview.Ready
    AppAlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        title = GroupInviteLinkUiKt.joinTitleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                when (val p = preview) {
                    null -> Text("…")
                    is SignalAccount.InviteLinkPreview.Problem -> Text(p.message, color = MaterialTheme.colorScheme.error)
                    is SignalAccount.InviteLinkPreview.Ready -> {
                        Text(p.invite.name, style = MaterialTheme.typography.titleMedium)
                        Text("${p.invite.members} · @${p.invite.admin}", fontSize = AppType.bodySmall)
                    }
                }
                problem.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
            }
        },
        confirmButton = {
            if (asked.value) {
                TextButton(onClick = {
                    ready?.let { onOpenChat("group:${it.invite.groupId}") }
                    onClose()
                }, content = GroupInviteLinkUiKt.openChatTextButtonText)
            } else {
                TextButton(enabled = ready != null && !busy.value, onClick = {
                    val r = ready ?: return@TextButton
                    busy.value = true
                    scope.launch { joinGroupWithLink(context, r, asked, problem, busy) }
                }, content = GroupInviteLinkUiKt.openButtonText)
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, content = if (asked.value) GroupInviteLinkUiKt.doneTextButtonText else GroupInviteLinkUiKt.cancelTextButtonText)
        },
    )
}

/** The group's invite link (its admins): made on request, then shared; whoever opens it joins. */
@Composable
fun GroupInviteLinkDialog(groupId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var link by remember(groupId) { mutableStateOf(SignalMessaging.inviteCode(groupId)?.takeIf { GroupInviteLink.parse(it) is GroupInviteLink.Parsed.Link }) }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AppAlertDialog(
        onDismissRequest = onClose,
        title = GroupInviteLinkUiKt.glinkMenuText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                link?.let { Text(it, fontSize = AppType.bodySmall) }
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
            }
        },
        confirmButton = {
            val made = link
            if (made == null) {
                TextButton(enabled = !busy, onClick = {
                    busy = true
                    scope.launch {
                        SignalMessaging.createGroupInviteLink(context, groupId).onSuccess { link = it }.onFailure { problem = it.message }
                        busy = false
                    }
                }, content = GroupInviteLinkUiKt.createLinkButtonText)
            } else {
                TextButton(onClick = {
                    val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, made)
                    runCatching { context.startActivity(android.content.Intent.createChooser(send, null)) }
                }, content = GroupInviteLinkUiKt.shareLinkButtonText)
            }
        },
        dismissButton = { TextButton(onClick = onClose, content = GroupInviteLinkUiKt.doneInInviteLinkTextButton) },
    )
}

/** "I have an invite link": paste one and open what it names. */
@Composable
fun PasteInviteLinkDialog(onClose: () -> Unit) {
    var text by remember { mutableStateOf("") }
    val parsed = GroupInviteLink.parse(text)
    AppAlertDialog(
        onDismissRequest = onClose,
        title = GroupInviteLinkUiKt.pasteTitleText,
        text = {
            Column {
                OutlinedTextField(text, { text = it.trim() }, placeholder = GroupInviteLinkUiKt.pasteHintText, singleLine = true, modifier = Modifier.fillMaxWidth())
                if (parsed is GroupInviteLink.Parsed.Damaged) Text(WebLinks.NO_GROUP_LINK, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
            }
        },
        confirmButton = {
            TextButton(enabled = parsed is GroupInviteLink.Parsed.Link, onClick = {
                (parsed as? GroupInviteLink.Parsed.Link)?.let { WebLinkRequests.openGroupInvite(it.parts) }
                onClose()
            }, content = GroupInviteLinkUiKt.openButtonText)
        },
        dismissButton = { TextButton(onClick = onClose, content = GroupInviteLinkUiKt.cancelPasteTextButtonText) },
    )
}
