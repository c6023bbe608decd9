/*
 * Shows the chat-sky picker, either for one chat or, with a null chat id, for the sky shared by
 * every chat. ChatSkiesHost opens the shared form while ChatSkiesOpenRequest.open is set and
 * clears the flag on close. The dialog loads ChatSkyStore, collects its book and seeds a working
 * sky and dim from the current choice. These edits stay local until Apply passes SkyChoice.of(sky,
 * dim) and the every-chat flag to applyChatSkyChoice. A chat with its own sky can also call
 * clearChatSky. Both calls get the failed state, which shows a try-again line once set.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.widgets.ChatSkiesOpenRequest
import kotlinx.coroutines.launch

private val Labels = ComposableSingletonsChatSkiesUiKt

/** Opens the sky picker for every chat when the home-screen widget asks for Chat Skies. */
@Composable
fun ChatSkiesHost() {
    if (ChatSkiesOpenRequest.open) ChatSkiesDialog(chatId = null, onClose = { ChatSkiesOpenRequest.open = false })
}

/**
 * The sky behind a chat ([chatId]; null = every chat): pick one, how dim it is, and whether it goes
 * for all chats. A chat with its own sky can go back to the shared one.
 */
@Composable
fun ChatSkiesDialog(chatId: String?, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // load runs once when the dialog enters composition; until the book updates, the dialog shows
    // whatever the store already held.
    LaunchedEffect(Unit) { ChatSkyStore.load(context) }
    val book by ChatSkyStore.book.collectAsState()
    // For the shared picker, the saved shared choice is used, or PLAIN when none is saved; a chat
    // uses book.forChat.
    val current = remember(book, chatId) { if (chatId == null) book.all ?: SkyChoice.PLAIN else book.forChat(chatId) }
    // sky and dim are keyed on current, so any change to the book, such as the load finishing,
    // replaces the user's unsaved edits with the stored values.
    var sky by remember(current) { mutableStateOf(current.sky) }
    var dim by remember(current) { mutableStateOf(current.dim) }
    // Starts checked only for the shared picker. The checkbox is shown only for a single chat, so
    // the shared picker always applies with the flag set.
    val everyChat = remember { mutableStateOf(chatId == null) }
    val failed = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.chat_sky_title)) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                ChatSky.entries.forEach { s ->
                    Row(Modifier.fillMaxWidth().clickable { sky = s }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = sky == s, onClick = { sky = s })
                        Column {
                            Text(s.label)
                            Text(s.blurb, fontSize = AppType.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                Text(stringResource(R.string.chat_sky_dim), fontSize = AppType.bodySmall)
                Slider(
                    value = dim.toFloat(),
                    onValueChange = { dim = it.toInt() },
                    valueRange = SkyChoice.MIN_DIM.toFloat()..SkyChoice.MAX_DIM.toFloat(),
                )
                if (chatId != null) {
                    Row(Modifier.clickable { everyChat.value = !everyChat.value }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = everyChat.value, onCheckedChange = { everyChat.value = it })
                        Labels.`lambda$335105417`(this)
                    }
                    // Offered only when the book holds a sky saved for this very chat.
                    if (book.hasOwn(chatId)) {
                        TextButton(onClick = { scope.launch { clearChatSky(context, onClose, chatId, failed) } }) {
                            Text(stringResource(R.string.chat_sky_shared))
                        }
                    }
                }
                // Set only by the save calls, and not cleared here, so after a failure the message
                // stays until the dialog is rebuilt.
                if (failed.value) Text(stringResource(R.string.error_try_again), color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { scope.launch { applyChatSkyChoice(context, onClose, chatId, SkyChoice.of(sky, dim), everyChat, failed) } },
                content = Labels.`lambda$1925739067`,
            )
        },
        dismissButton = { TextButton(onClick = onClose, content = Labels.`lambda$-1881181123`) },
    )
}
