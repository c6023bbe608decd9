package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.TranslateLanguages
import com.renvotro.midnightmessenger.signalpilot.TranslateRules
import com.renvotro.midnightmessenger.translate.ChatTranslateStore
import com.renvotro.midnightmessenger.translate.ChatTranslator
import com.renvotro.midnightmessenger.translate.OnDeviceTranslator
import com.renvotro.midnightmessenger.translate.TranslationPacks
import kotlinx.coroutines.cancelChildren

/**
 * The user's translate language, as a short code (e.g. `"en"`) — see
 * [ChatTranslateStore.myLanguage].
 */
fun myTranslateLanguage(): String = ChatTranslateStore.myLanguage()

/** The display label for a language code, or the code itself when it is unknown. */
private fun languageLabel(code: String): String =
    TranslateLanguages.find(code)?.label ?: code

val LocalChatTranslate = compositionLocalOf<ChatTranslateHandle?> { null }

private val looseFlips = mutableStateMapOf<String, Boolean>()

/** Open the chat-translation state for [chatId]. */
@Composable
fun rememberChatTranslate(
    chatId: String,
    entries: List<ChatEntry>,
    group: Boolean,
): ChatTranslateHandle {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The handle is rebuilt only when chatId changes, so group is read once per chat and later
    // group values for the same chat are not picked up.
    val handle = remember(chatId) {
        ChatTranslateHandle(
            chatId,
            group,
            ChatTranslator(OnDeviceTranslator.get(context), scope),
        )
    }

    // Load the saved translate choices.
    LaunchedEffect(Unit) { ChatTranslateStore.load(context) }

    // These assignments run on every recomposition, keeping the handle in step with the latest
    // saved book.
    val book by ChatTranslateStore.book.collectAsState()
    handle.choice = book.choice(chatId)
    handle.global = book.autoIncoming
    ChatTranslateStore.noteAppLanguage(context)
    handle.mine = ChatTranslateStore.myLanguage(book)

    handle.detectedTheirs =
        remember(entries, handle.mine) { TranslateRules.otherLanguage(handle.translator.theirLanguages(entries), handle.mine) }

    // When a language pack is installed, retry translations that had no model before.
    val packs by TranslationPacks.revision.collectAsState()
    // A revision of 0 triggers no retry, and each higher revision retries once.
    LaunchedEffect(packs) { if (packs > 0) handle.translator.retry() }

    // Translate the last incoming messages when translation is on for this chat.
    LaunchedEffect(handle.translating, handle.mine, packs, handle.translator.generation) {
        // entries is not a key here, so new messages alone do not restart this effect.
        if (handle.translating) {
            // Only incoming messages among the last 40 are requested; with 15 outgoing among them,
            // 25 are requested.
            entries.takeLast(40).filterNot { it.outgoing }.forEach(handle::need)
        }
    }

    // Release translation work when leaving the chat.
    DisposableEffect(chatId) {
        onDispose {
            // This runs when chatId changes or the chat leaves composition, and it cancels only
            // the children, so the remembered scope stays usable for the next chat.
            scope.coroutineContext.cancelChildren()
            OnDeviceTranslator.dispose(context)
        }
    }

    return handle
}

/** Provide [handle] to the subtree. */
@Composable
fun ProvideChatTranslate(handle: ChatTranslateHandle, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalChatTranslate provides handle, content = content)
}

/** The detected peer language of the provided chat, or null when no handle is provided. */
@Composable
fun rememberTheirLanguage(entries: List<ChatEntry>): String? {
    val handle = LocalChatTranslate.current
    // This is null when no ProvideChatTranslate encloses the caller.
    return handle?.detectedTheirs
}
