package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.provider.Telephony
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.findCarrierConversation
import com.renvotro.midnightmessenger.mainActivity
import com.renvotro.midnightmessenger.model.Conversation
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Start a private chat: search the people you know or look someone up by @username, or — in
 * group mode ([inGroup]) — pick people and name a new group. [onOpenChat] gets the peer's account
 * id or `group:<id>`.
 */
@Composable
fun StartChatSheet(inGroup: Boolean, onOpenChat: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by SignalMessaging.state.collectAsState()
    val me = SignalMessaging.myAccountId().orEmpty()
    var query by remember { mutableStateOf("") }
    val groupMode = remember { mutableStateOf(inGroup) }
    val picks = remember { mutableStateOf<Set<String>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val groupName = remember { mutableStateOf("") }
    val naming = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var inviting by remember { mutableStateOf(false) }
    var choosingKind by remember { mutableStateOf(false) }
    var creatingCommunity by remember { mutableStateOf(false) }
    val people = remember(state, query) {
        SignalMessaging.contactList()
            .filter { it.accountId != me }
            .filter { query.isBlank() || contactTitle(it, true).contains(query.trim().removePrefix("@"), ignoreCase = true) }
            .sortedBy { contactTitle(it).lowercase() }
    }

    AppAlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(stringResource(if (groupMode.value) R.string.comm_new_group else R.string.chatlist_new_chat)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !groupMode.value, onClick = { groupMode.value = false }, label = { Text(stringResource(R.string.chatlist_new_chat)) })
                    FilterChip(selected = groupMode.value, onClick = { choosingKind = true }, label = { Text(stringResource(R.string.comm_new_group)) })
                }
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; note.value = "" },
                    label = { Text(stringResource(R.string.newchat_search)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                val handle = query.trim().removePrefix("@")
                if (!groupMode.value && handle.length >= 2 && people.none { it.username.equals(handle, ignoreCase = true) }) {
                    TextButton(
                        enabled = !busy.value,
                        onClick = {
                            busy.value = true
                            scope.launch { startChatByHandle(context, handle, onOpenChat, busy, note) }
                        },
                    ) { Text("@$handle") }
                }
                if (note.value.isNotEmpty()) Text(note.value, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(people.size) { index ->
                        StartChatSheetItemContent(
                            people, index,
                            onOpenPrivate = { onOpenChat(it.accountId) },
                            me = me,
                            picksDelegate = picks,
                            picking = groupMode.value,
                            groupModeDelegate = groupMode,
                        )
                    }
                }
                TextButton(onClick = { inviting = true }) { ComposableSingletonsSignalUiKt.chatStartInvite810(this) }
            }
        },
        confirmButton = {
            if (groupMode.value) {
                Button(
                    enabled = picks.value.isNotEmpty() && !busy.value,
                    onClick = {
                        groupName.value = NewChatPicks.suggestedName(picks.value.map { addPeopleNameOf(it) })
                        naming.value = true
                    },
                    content = ComposableSingletonsNewChatPicksUiKt.`lambda$-365917125`,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsNewChatPicksUiKt.`lambda$260411895`) },
    )

    if (naming.value) {
        AppAlertDialog(
            onDismissRequest = { if (!busy.value) naming.value = false },
            title = ComposableSingletonsNewChatPicksUiKt.`lambda$73527810`,
            text = {
                Column {
                    OutlinedTextField(value = groupName.value, onValueChange = { groupName.value = it.take(64) }, singleLine = true)
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
                }
            },
            confirmButton = {
                Button(
                    enabled = groupName.value.isNotBlank() && !busy.value,
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch {
                            createNamedGroup(context, picks.value.toList(), groupName, { onOpenChat("group:$it") }, mutableStateOf<ByteArray?>(null), error, busy)
                        }
                    },
                    content = ComposableSingletonsNewChatPicksUiKt.`lambda$-694935317`,
                )
            },
            dismissButton = { TextButton(onClick = { naming.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    if (inviting) InviteFriendDialog(onDismiss = { inviting = false })
    // A new group or a new community: the sheet compares the two, then opens the one chosen.
    if (choosingKind) {
        GroupOrCommunitySheet(
            onGroup = { choosingKind = false; groupMode.value = true },
            onCommunity = { choosingKind = false; creatingCommunity = true },
            onClose = { choosingKind = false },
        )
    }
    if (creatingCommunity) {
        CreateCommunityDialog(onCreated = { id -> creatingCommunity = false; onOpenChat("group:$id") }, onClose = { creatingCommunity = false })
    }
}

/**
 * One row of a people list: an [avatar], a [title] over a [sub] line, and a [trailing] slot;
 * [selected] tints it while picking. Disabled rows don't react to taps.
 */
@Composable
fun PersonRow(
    title: String,
    sub: String?,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    avatar: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.layout.Box(
            Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) { avatar() }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            sub?.let { Text(it, fontSize = AppType.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1) }
        }
        trailing()
    }
}

/**
 * Opens the text (SMS) chat with [number]: without the texting role it asks for it through
 * [onSetupTexting]; otherwise it finds or creates the thread and hands its conversation to
 * [onOpenText]. [busy] guards against a second tap; a failure lands in [error].
 */
internal fun openText(
    carrierReady: Boolean,
    onSetupTexting: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onOpenText: (Conversation) -> Unit,
    number: String,
    name: String,
) {
    if (!carrierReady) {
        onSetupTexting()
        return
    }
    if (busy.value) return
    busy.value = true
    scope.launch {
        val conversation = runCatching {
            val threadId = withContext(Dispatchers.IO) { Telephony.Threads.getOrCreateThreadId(context, number) }
            findCarrierConversation(context.mainActivity(), threadId)
        }.getOrNull()
        busy.value = false
        if (conversation != null) onOpenText(conversation)
        else error.value = context.getString(R.string.chat_start_open_failed, name.ifBlank { number })
    }
}
