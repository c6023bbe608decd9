package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Forward [entry] to one or more chats. Chats are picked by id: a person's account id, or
 * "group:<id>" for a group. [onDone] gets true once the forward went out, false on cancel.
 */
@Composable
fun ForwardDialog(entry: ChatEntry, onDone: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<List<String>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    // Every chat the account holds: people first, then groups, each as (chat id, name).
    val chats = remember {
        SignalMessaging.contactList().map { it.accountId to (it.displayName ?: it.username ?: it.accountId) } +
            SignalMessaging.allGroups().map { "group:${it.id}" to it.name }
    }
    val shown = remember(query, chats) {
        val q = query.trim()
        if (q.isEmpty()) chats else chats.filter { it.second.contains(q, ignoreCase = true) }
    }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDone(false) },
        properties = DialogProperties(securePolicy = appSecurePolicy()),
        title = ComposableSingletonsSignalUiKt.chatForwardTitle2417,
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = ComposableSingletonsSignalUiKt.chatForwardSearch2443,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(shown, key = { it.first }) { (id, name) ->
                        val picked = id in selected.value
                        Row(
                            Modifier.fillMaxWidth().clickable(enabled = !busy.value) {
                                selected.value = ForwardRules.toggle(selected.value, id).selected
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = picked, onCheckedChange = null)
                            Text(name, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value && selected.value.isNotEmpty(),
                onClick = forwardDialogSendAction(scope, busy, error, context, entry, onDone, selected),
            ) { Text(stringResource(R.string.chat_actions_forward)) }
        },
        dismissButton = {
            TextButton(onClick = { onDone(false) }, enabled = !busy.value) {
                ComposableSingletonsSignalUiKt.actionCancel2451(this)
            }
        },
    )
}

/**
 * Sends [entry] again to each picked chat (at most [ForwardRules.MAX_CHATS]): its text, its
 * sticker, or its photo/file with the caption. The first failure stops and is shown; when all went
 * out the dialog closes with true.
 */
internal fun forwardDialogSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    entry: ChatEntry,
    onDone: (Boolean) -> Unit,
    selected: MutableState<List<String>>,
) {
    if (busy.value || selected.value.isEmpty() || !ForwardRules.canForward(entry)) return
    busy.value = true
    error.value = null
    scope.launch {
        val problem = runCatching { forwardTo(context, entry, selected.value.take(ForwardRules.MAX_CHATS)) }
            .getOrElse { it.message ?: context.getString(R.string.voice_send_failed) }
        busy.value = false
        if (problem == null) onDone(true) else error.value = problem
    }
}

/** Sends [entry]'s content to [chats] (account ids or "group:<id>"); null when every send went out. */
private suspend fun forwardTo(context: Context, entry: ChatEntry, chats: List<String>): String? {
    val content = ForwardRules.content(entry)
    val media = if (content == ForwardRules.Content.MEDIA) {
        val ref = entry.attachment
        if (ref != null) {
            val bytes = SignalMessaging.attachmentBytes(context, ref.id) ?: return context.getString(R.string.voice_send_failed)
            PreparedMedia(bytes, ref.mime, ref.thumbnailJpeg, ref.durationMs, ref.name)
        } else {
            PreparedMedia(entry.imageJpeg ?: return context.getString(R.string.voice_send_failed), "image/jpeg", null, null)
        }
    } else {
        null
    }
    for (chat in chats) {
        val group = if (chat.startsWith("group:")) chat.removePrefix("group:") else null
        val problem = when (content) {
            ForwardRules.Content.STICKER -> entry.sticker?.let {
                if (group != null) SignalMessaging.sendGroupSticker(context, group, it) else SignalMessaging.sendSticker(context, chat, it)
            }
            ForwardRules.Content.MEDIA -> media?.let {
                if (group != null) SignalMessaging.sendGroupMedia(context, group, it, entry.caption) else SignalMessaging.sendMedia(context, chat, it, entry.caption)
            }
            ForwardRules.Content.TEXT -> entry.text?.let {
                if (group != null) SignalMessaging.sendGroupText(context, group, it) else SignalMessaging.sendText(context, chat, it)
            }
            ForwardRules.Content.NONE -> null
        }
        if (problem != null) return problem
    }
    return null
}
