/*
 * Shows a conversation's private-person association as a row and runs the flow that sets, changes
 * or removes it. The bridge reads this conversation's link from the shared repository and opens
 * the external private-chat activity with a fresh route. It stores the activity result in state. A
 * LaunchedEffect then waits for a stored reply and a resumed lifecycle, has the reply guard claim
 * it against the route begun here, and writes a changed link through the repository. Flow state is
 * remembered per conversationId, and disposal marks the bridge inactive so late work leaves its
 * state alone.
 */
package com.renvotro.midnightmessenger.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvotro.midnightmessenger.data.AndroidPrivateChatLinks
import com.renvotro.midnightmessenger.data.PrivateChatLink
import com.renvotro.midnightmessenger.privacy.PrivateAccountPilotLauncher
import com.renvotro.midnightmessenger.privacy.PrivatePersonReply
import com.renvotro.midnightmessenger.privacy.PrivatePersonReplyGuard
import com.renvotro.midnightmessenger.privacy.PrivatePersonRoute
import kotlinx.coroutines.launch

/**
 * Normal chat's private-person bridge. Returned handoffs are claimed through
 * [PrivatePersonReplyGuard] and may replace the association only when they
 * belong to the request started from this conversation's row.
 */
@Composable
@Suppress("FunctionName")
fun PrivateConversationChannelRow(
    link: PrivateChatLink?,
    enabled: Boolean,
    onOpen: () -> Unit,
    onChoose: () -> Unit,
    onRemove: () -> Unit
) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top
) {
    // The main button takes the leftover width through weight, so the action buttons keep their
    // natural size. Its label is held to one ellipsized line.
    TextButton(
        onOpen, Modifier.weight(1f), enabled = enabled
    ) {
        Text(
            if (link == null) "Private · choose username" else "Private · @${link.username}",
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
    // Change and Remove appear only when a link exists. Without one, the main button opens the
    // username dialog instead.
    if (link != null) TextButton(onChoose, enabled = enabled) { Text("Change username") }
    if (link != null) TextButton(onRemove, enabled = enabled) { Text("Remove") }
}

@Composable
@Suppress("FunctionName")
fun PrivateConversationChannelBridge(conversationId: String, enabled: Boolean) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The repository is looked up again only when the context changes. The row and the save effect
    // both read and write through this instance.
    val repository = remember(context) { AndroidPrivateChatLinks.get(context) }
    val links by repository.state.collectAsStateWithLifecycle()
    val link = links.entries[conversationId]
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The lifecycle state is collected as Compose state, which restarts the reply effect when the
    // screen returns to RESUMED.
    val lifecycleState by lifecycle.currentStateFlow.collectAsStateWithLifecycle()
    // The guard and every flow state below are recreated when conversationId changes, so a new
    // conversation starts with nothing pending.
    val replyGuard = remember(conversationId) { PrivatePersonReplyGuard() }
    val active = remember(conversationId) { mutableStateOf(true) }

    // On dispose, active becomes false and the guard is cleared. Any later claim and the
    // coroutines still running then skip their UI updates.
    DisposableEffect(replyGuard) {
        onDispose {
            active.value = false
            replyGuard.clear()
        }
    }

    // Holds the route currently out at the activity. While it is non-null, open() returns early
    // and the row is disabled.
    val pending = remember(conversationId) { mutableStateOf<PrivatePersonRoute?>(null) }
    // Holds the link as it was when the request opened. It is passed as the previous value to
    // repository.change.
    val expected = remember(conversationId) { mutableStateOf<PrivateChatLink?>(null) }
    // The result callback sets this even on cancel, so the effect always runs once per launch and
    // clears pending.
    val hasReply = remember(conversationId) { mutableStateOf(false) }
    val pendingReply = remember(conversationId) { mutableStateOf<PrivatePersonReply?>(null) }
    val choosing = remember(conversationId) { mutableStateOf(false) }
    val removing = remember(conversationId) { mutableStateOf(false) }
    val username = remember(conversationId) { mutableStateOf("") }
    val failure = remember(conversationId) { mutableStateOf<String?>(null) }
    val busy = remember(conversationId) { mutableStateOf(false) }

    // The callback only records the result. A reply is parsed only for RESULT_OK, and any other
    // result code stores null.
    val launch = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        pendingReply.value =
            if (result.resultCode == Activity.RESULT_OK) PrivateAccountPilotLauncher.personReply(result.data)
            else null
        hasReply.value = true
    }

    fun open(
        newUsername: String,
        newAccountId: String?,
        expectedLink: PrivateChatLink?
    ) {
        // Requests start only from a live, enabled, idle, resumed bridge with no request
        // outstanding.
        if (!active.value || !enabled || busy.value || pending.value != null ||
            lifecycle.currentState != Lifecycle.State.RESUMED
        ) return
        // Each open gets a new nonce from PrivatePersonRoute.nonce(), so the route differs from
        // every earlier request.
        val route = PrivatePersonRoute(newUsername, PrivatePersonRoute.nonce(), newAccountId)
        val intent = PrivateAccountPilotLauncher.personIntent(context, route)
        // If no intent can be built, a failure is shown and the guard and pending state stay
        // untouched.
        if (intent == null) {
            failure.value = "The matching chat build is unavailable. Nothing was sent."
            return
        }
        // The guard is begun before launching so the returning reply can be matched to this route.
        // Stale reply state is reset first.
        replyGuard.begin(conversationId, route)
        pending.value = route
        expected.value = expectedLink
        failure.value = null
        hasReply.value = false
        pendingReply.value = null
        // If launching throws, the guard and pending are rolled back so the row becomes usable
        // again.
        try {
            launch.launch(intent)
            choosing.value = false
            username.value = ""
        } catch (_: Exception) {
            replyGuard.clear()
            pending.value = null
            failure.value = "Couldn't open chat. Nothing was sent."
        }
    }

    // A returned activity alone is never authority to rewrite a local
    // association. Persistence starts only from a resumed lifecycle, after
    // the reply guard has matched the reply to the request owned by this
    // conversation. Only a changed link is submitted.
    LaunchedEffect(hasReply.value, lifecycleState) {
        // The effect returns early until a reply has arrived and the screen is resumed.
        if (!hasReply.value || lifecycleState != Lifecycle.State.RESUMED) return@LaunchedEffect
        val currentRequest = pending.value
        val previousLink = expected.value
        // The claim is allowed only if the bridge is still active and the route still resolves to
        // an intent.
        val routeAvailable = currentRequest != null &&
            PrivateAccountPilotLauncher.personIntent(context, currentRequest) != null
        val validReply = pendingReply.value
        val replyForThisRequest = replyGuard.claim(
            conversationId,
            validReply,
            active.value && routeAvailable
        )
        // Pending is cleared whatever the claim returns, so a rejected or cancelled reply
        // re-enables the row.
        pendingReply.value = null
        pending.value = null
        if (replyForThisRequest == null) {
            hasReply.value = false
            return@LaunchedEffect
        }
        val newLink = PrivateChatLink(
            replyForThisRequest.username, replyForThisRequest.accountId
        )
        // An identical link skips the write. For example, reopening @alice whose reply carries the
        // same accountId stores nothing.
        if (newLink == previousLink) {
            hasReply.value = false
            return@LaunchedEffect
        }
        // Busy disables the row during the save. The finally block clears it and hasReply even if
        // the await throws.
        busy.value = true
        val changed = try {
            repository.change(conversationId, previousLink, newLink).await()
        } finally {
            busy.value = false
            hasReply.value = false
        }
        // If the bridge was disposed while saving, nothing more is done.
        if (!active.value) return@LaunchedEffect
        if (!changed) {
            failure.value = "Couldn't save the private identity. The previous association is kept."
            return@LaunchedEffect
        }
        // A username-only request, as sent from the dialog with a null accountId, is reopened once
        // it is saved, using the returned accountId and the new link as expected. The reopened
        // request carries an accountId, so it does not reopen again.
        if (currentRequest?.accountId == null) {
            open(newLink.username, newLink.accountId, newLink)
        }
    }
    // When loading failed, a retry row replaces the channel row.
    if (links.failed) Row(
        Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) { Text("Private association unavailable", Modifier.weight(1f)); TextButton(repository::retryLoad) { Text("Retry") } } else PrivateConversationChannelRow(
        link,
        enabled && links.ready && pending.value == null && !busy.value,
        { if (link == null) { username.value = ""; failure.value = null; choosing.value = true } else open(link.username, link.accountId, link) },
        { username.value = link?.username.orEmpty(); failure.value = null; choosing.value = true },
        { removing.value = true }
    )
    // Shows the latest failure. Any new open or dialog action clears it.
    failure.value?.let { message ->
        Text(message, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
    }
    if (choosing.value) AppAlertDialog(
        onDismissRequest = { choosing.value = false; username.value = "" },
        confirmButton = {
            TextButton({
                // PrivatePersonRoute.username validates the input. The button is enabled only
                // while that call succeeds, and the current link is passed as the expected
                // previous value.
                val publicUsername = PrivatePersonRoute.username(username.value)
                open(publicUsername, null, link)
            }, enabled = enabled && links.ready && pending.value == null &&
                runCatching { PrivatePersonRoute.username(username.value) }.isSuccess
            ) { Text("Chat privately") }
        },
        dismissButton = { TextButton({ choosing.value = false; username.value = "" }) { Text("Cancel") } },
        title = { Text("Start a private chat") },
        text = {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Enter the person's exact private username. Confirm the identity in chat. Your text messages and draft stay here.")
                // Every edit is cut to 25 characters before validation sees it.
                OutlinedTextField(
                    username.value,
                    // Cap raw input before PrivatePersonRoute.username validates it.
                    { username.value = it.take(25) },
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    singleLine = true, label = { Text("Username") })
            }
        })
    if (removing.value) AppAlertDialog(
        onDismissRequest = { removing.value = false },
        confirmButton = {
            TextButton({
                // The dialog closes at once, and busy blocks the row while the removal runs.
                removing.value = false
                busy.value = true
                coroutineScope.launch {
                    try {
                        // Removal passes the current link as previous and null as the new value.
                        val removed = repository.change(conversationId, link, null).await()
                        if (active.value) if (!removed) {
                            failure.value = "Couldn't remove the private association. Your messages are unchanged."
                        }
                    } finally {
                        // Busy is reset only while the bridge is active, whether the removal
                        // succeeded, failed or threw.
                        if (active.value) busy.value = false
                    }
                }
            }, enabled = enabled && !busy.value && pending.value == null) { Text("Remove") }
        },
        dismissButton = { TextButton({ removing.value = false }) { Text("Cancel") } },
        title = { Text("Remove private association?") },
        text = {
            Text(
                "Only this name added with the @ button is removed. Your messages and private chat stay where they are.",
                modifier = Modifier.verticalScroll(rememberScrollState())
            )
        })
}
