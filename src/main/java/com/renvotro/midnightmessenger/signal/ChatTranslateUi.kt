package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatTranslateBook
import com.renvotro.midnightmessenger.translate.ChatTranslateStore
import com.renvotro.midnightmessenger.translate.OnDeviceTranslator
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.AutoTranslateAction
import com.renvotro.midnightmessenger.signalpilot.AutoTranslateAnswer
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ChatTranslateChoice
import com.renvotro.midnightmessenger.signalpilot.TranslateLanguages
import com.renvotro.midnightmessenger.signalpilot.TranslateRules
import com.renvotro.midnightmessenger.translate.BubbleTranslation
import com.renvotro.midnightmessenger.translate.ChatTranslator
import com.renvotro.midnightmessenger.translate.DownloadResult
import com.renvotro.midnightmessenger.translate.ModelCatalog
import com.renvotro.midnightmessenger.translate.TranslateLine
import com.renvotro.midnightmessenger.translate.TranslateUiRules
import com.renvotro.midnightmessenger.translate.TranslationPacks
import com.renvotro.midnightmessenger.translate.megabytes
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/** Saves the user's own language chosen in the translate sheet. */
suspend fun saveMyLanguage(context: Context, code: String) =
    ChatTranslateStore.update(context) { it.settingMyLanguage(code) ?: it }

/** Saves the user's own language chosen in the translation packs dialog. */
suspend fun saveMyLanguageFromPacks(context: Context, code: String?) =
    ChatTranslateStore.update(context) { it.settingMyLanguage(code) ?: it }

/** Turns automatic translation of incoming messages on or off. */
suspend fun setAutoIncoming(context: Context, on: Boolean) =
    ChatTranslateStore.update(context) { it.settingAutoIncoming(on) }

/** Close all translator sessions. Called when the chat translation effect is disposed. */
internal suspend fun closeTranslator(translator: OnDeviceTranslator) = translator.closeAll()

/**
 * The user's translate language, as a short code (e.g. `"en"`) — see
 * [ChatTranslateStore.myLanguage].
 */
fun myTranslateLanguage(): String = ChatTranslateStore.myLanguage()

/** The display label for a language code, or the code itself when it is unknown. */
private fun languageLabel(code: String): String =
    TranslateLanguages.find(code)?.label ?: code

/**
 * A null default means bubbles outside a provider keep their flip state in looseFlips.
 */
val LocalChatTranslate = compositionLocalOf<ChatTranslateHandle?> { null }

// Flip state for bubbles rendered without a translate handle, keyed by ChatTranslator.key.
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
            OnDeviceTranslator.get(context)?.let { translator -> scope.launch(NonCancellable) { closeTranslator(translator) } }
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

// Translate toggle chip: a tappable label for the language, a state text, and an
// optional options control.
@Composable
fun TranslateChatChip(language: String, on: Boolean = false, onOptions: (() -> Unit)? = null, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // If the code is not a known language, the raw code is shown and spoken instead, so the chip
    // never goes blank.
    val lang = TranslateLanguages.find(language)
    val langName = lang?.name ?: language
    // The same string is both the click label and the content description, so screen readers
    // announce the current state and what a tap does.
    val toggleA11y = if (on)
        stringResource(R.string.chat_tr_chip_a11y_on_toggle, langName)
    else
        stringResource(R.string.chat_tr_chip_a11y_off, langName)
    val optionsA11y = stringResource(R.string.chat_tr_options)
    // Spacing is centered, so the chip stays centered across the full width whether or not the
    // options control is shown.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Padding comes after clickable, so the whole pill, including its padding, takes taps.
        Row(
            modifier = Modifier
                .background(cs.primary.copy(alpha = 0.12f), RoundedCornerShape(50))
                .border(1.dp, cs.primary.copy(alpha = 0.5f), RoundedCornerShape(50))
                .clickable(onClickLabel = toggleA11y, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .semantics { contentDescription = toggleA11y },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "\uD83C\uDF10 ${languageLabel(language)}",
                fontSize = AppType.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            // When on, the badge is filled with primary and uses onPrimary text for contrast. When
            // off, it is only a faint tint.
            Text(
                text = stringResource(if (on) R.string.chat_tr_chip_on else R.string.chat_tr_chip_off),
                modifier = Modifier
                    .background(
                        if (on) cs.primary
                        else cs.primary.copy(alpha = 0.25f),
                        RoundedCornerShape(50),
                    )
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                color = if (on) cs.onPrimary else cs.onSurface,
                fontSize = AppType.labelMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        // With no callback, no options control is drawn at all.
        if (onOptions != null)
            Text(
                // U+22EF MIDLINE HORIZONTAL ELLIPSIS
                text = "⋯",
                modifier = Modifier
                    .background(cs.primary.copy(alpha = 0.12f), RoundedCornerShape(50))
                    .clickable(onClickLabel = optionsA11y, onClick = onOptions)
                    .padding(horizontal = 10.dp, vertical = 4.dp)
                    .semantics { contentDescription = optionsA11y },
                fontSize = AppType.bodyLarge,
                fontWeight = FontWeight.Bold,
            )
    }
}

// This file holds part of the chat translation UI: the header that decides which
// translate prompt, offer or pack card to show, and the celebration line.
// The members below live in other parts of the file and are used here:
//
// fun TranslateChatChip(label: String, translating: Boolean, onOpenSheet: () -> Unit, onTap: () -> Unit)
// fun AutoTranslateOfferCard(theirs: String, mine: String, peerName: String?, group: Boolean, onAnswer: (AutoTranslateAnswer) -> Unit)
// private fun AutoTranslatePackCard(label: String, handle: ChatTranslateHandle, onDismiss: () -> Unit)
// fun TranslateSheet(handle: ChatTranslateHandle, entries: List<ChatEntry>, onDismiss: () -> Unit)

/** The translate header: chip, auto-translate prompt, celebration and sheet. */
@Composable
fun ChatTranslateHeader(
    handle: ChatTranslateHandle,
    entries: List<ChatEntry>,
    peerName: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val theirs = handle.detectedTheirs

    // The chip, offer and pack card appear only once a language is detected for the other side.
    // The celebration and sheet below render regardless.
    if (theirs != null) {
        // Remembering by handle keeps the lambda identity stable, so recomposing the header does
        // not hand the chip a new callback each time.
        val openSheet = remember(handle) { { handle.sheetOpen = true } }
        // The keys include entries because the lambda captures the list. Without them, a tap after
        // new messages arrive would toggle translation using a stale list.
        val onChipClick = remember(handle, theirs, context, scope, entries) {
            {
                // Toggles translation when the translator is available and offers this
                // language pair; otherwise opens the sheet.
                if (handle.translator.available && handle.translator.offered(theirs, handle.mine)) {
                    handle.toggle(context, scope, entries)
                } else {
                    handle.sheetOpen = true
                }
            }
        }

        TranslateChatChip(theirs, handle.translating, openSheet, onChipClick)

        when (handle.action) {
            AutoTranslateAction.OFFER -> {
                val handleOffer = remember(handle, context, scope, entries) {
                    { answer: AutoTranslateAnswer -> handle.answer(context, scope, entries, answer) }
                }
                AutoTranslateOfferCard(theirs, handle.mine, peerName, handle.group, handleOffer)
            }
            AutoTranslateAction.PACK_PROMPT -> {
                // The action can stay PACK_PROMPT after the user dismisses the card, so this flag
                // keeps the card hidden.
                if (!handle.packPromptDismissed) {
                    val dismiss = remember(handle) { { handle.packPromptDismissed = true } }
                    AutoTranslatePackCard(theirs, handle, dismiss)
                }
            }
            // These states show no card, only the chip.
            AutoTranslateAction.TRANSLATE, AutoTranslateAction.NOTHING -> Unit
        }
    }

    AnimatedVisibility(
        visible = handle.celebration != null,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // The celebration is read again here because it can already be null while the exit fade
        // runs; in that case nothing is drawn during the fade.
        handle.celebration?.let { TranslateCelebration(it) }
    }

    // The sheet can be open without a detected language, because this check sits outside the block
    // above.
    if (handle.sheetOpen) {
        val close = remember(handle) { { handle.sheetOpen = false } }
        TranslateSheet(handle, entries, close)
    }
}

/** Centered celebration pill, announced politely to accessibility services. */
@Composable
fun TranslateCelebration(text: String) {
    val colors = MaterialTheme.colorScheme
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            modifier = Modifier
                .background(colors.surfaceVariant, RoundedCornerShape(50))
                .border(1.dp, colors.primary.copy(alpha = 0.6f), RoundedCornerShape(50))
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            fontWeight = FontWeight.SemiBold,
            fontSize = AppType.bodyMedium,
        )
    }
}

/**
 * Card shell for translate content: full width, surface-variant fill with a faint
 * primary hairline border, laid out as a column.
 */
@androidx.compose.runtime.Composable
private fun TranslateCard(content: @androidx.compose.runtime.Composable () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Order matters: the first padding is an outer margin, background and border share one shape
    // so the hairline follows the fill's corners, and the last padding insets the content inside
    // the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .background(cs.surfaceVariant, RoundedCornerShape(16.dp))
            .border(1.dp, cs.primary.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .padding(12.dp)
            // Polite live region: the card appearing is announced without interrupting.
            .semantics { liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * Inline offer to turn on auto-translation: a question, a detail line, and answers for
 * this chat, always, or not now.
 */
@Composable
fun AutoTranslateOfferCard(
    theirs: String,
    mine: String,
    peerName: String?,
    group: Boolean,
    onAnswer: (AutoTranslateAnswer) -> Unit,
) {
    TranslateCard {
        // Groups, or a missing peer name, get the form without a name.
        val question = if (group || peerName.isNullOrBlank()) {
            // This form takes only the two language labels, in the order the other labels are
            // passed, so both strings must keep that argument order.
            stringResource(R.string.chat_tr_offer_group, languageLabel(theirs), languageLabel(mine))
        } else {
            // In this branch peerName is non-null and non-blank, since isNullOrBlank's contract
            // lets the compiler smart-cast it.
            stringResource(R.string.chat_tr_offer, peerName, languageLabel(theirs), languageLabel(mine))
        }
        Text(
            "🌐 $question",
            fontSize = AppType.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.chat_tr_offer_detail),
            fontSize = AppType.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Emphasis drops from filled to outlined to text button. Each only reports its answer, and
        // the card never hides itself, so the caller must stop showing it.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { onAnswer(AutoTranslateAnswer.YES_FOR_THIS_CHAT) }) {
                Text(stringResource(R.string.composer_tr_this_chat), fontWeight = FontWeight.SemiBold)
            }
            OutlinedButton(onClick = { onAnswer(AutoTranslateAnswer.ALWAYS) }) {
                Text(stringResource(R.string.composer_tr_always), fontWeight = FontWeight.SemiBold)
            }
            TextButton(onClick = { onAnswer(AutoTranslateAnswer.NOT_NOW) }) {
                Text(stringResource(R.string.composer_tr_not_now), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// Card offering to auto-translate the partner's language; onNotNow dismisses the offer.
@Composable
private fun AutoTranslatePackCard(theirs: String, handle: ChatTranslateHandle, onNotNow: () -> Unit) {
    TranslateCard {
        Text(
            "🌐 " + stringResource(R.string.chat_tr_auto_pack, languageLabel(theirs)),
            fontSize = AppType.bodyMedium,
            fontWeight = FontWeight.SemiBold)
        // Arguments run partner's language first, then the user's own taken from the handle.
        PairStatus(theirs, handle.mine, handle)
        // The card keeps no dismissed state; hiding it is left entirely to the caller's onNotNow.
        TextButton(onClick = onNotNow) { Text(stringResource(R.string.common_not_now)) }
    }
}

/**
 * Translation settings for one chat: incoming translation, my language, outgoing translation and
 * the language replies are sent in.
 */
@Composable
fun TranslateSheet(
    handle: ChatTranslateHandle,
    entries: List<ChatEntry>,
    onClose: () -> Unit,
) {
    val context: Context = LocalContext.current
    // Every save is handed this scope, which is cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val choice = handle.choice
    // The language replies go out in: the chosen one, else the detected one.
    val theirs = choice.theirLanguage ?: handle.detectedTheirs
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text(stringResource(R.string.btn_done)) } },
        title = { Text(stringResource(R.string.chat_translate_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This is only a warning. The controls below stay usable while the engine is
                // unavailable.
                if (!handle.translator.available) {
                    Text(
                        stringResource(R.string.chat_tr_engine_unavailable),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppType.bodySmall,
                    )
                }

                // Incoming messages.
                SwitchLine(
                    title = stringResource(R.string.chat_tr_messages),
                    detail = stringResource(
                        if (handle.group) R.string.chat_tr_messages_detail_group
                        else R.string.chat_tr_messages_detail,
                    ),
                    checked = handle.translating,
                    onToggle = { on ->
                        if (on) handle.turnOn(context, scope, entries)
                        else translateSheetSet(scope, context, handle) {
                            // Switching off stores an explicit false and marks the question answered.
                            // Switching on goes through turnOn instead, which also receives the
                            // chat's entries.
                            it.withIncoming(false).copy(asked = true)
                        }
                    },
                )
                // The reset button appears only while this chat has its own incoming value. Its
                // label depends on handle.global, the state the chat will follow after the reset.
                if (choice.incoming != null) {
                    // Resets the chat's own override so it follows the global setting again.
                    TextButton(onClick = {
                        translateSheetSet(scope, context, handle) { it.withIncoming(null) }
                    }) {
                        Text(
                            stringResource(
                                if (handle.global) R.string.chat_tr_follow_global_on
                                else R.string.chat_tr_follow_global_off,
                            ),
                            fontSize = AppType.bodySmall,
                        )
                    }
                }

                // Unlike the other settings here, this is saved through setMyLanguage, which is
                // not given the handle, so it does not go through this chat's choice.
                LanguagePicker(
                    title = stringResource(R.string.chat_tr_my_language),
                    selected = handle.mine,
                    auto = null,
                    onPick = { language -> language?.let { translateSheetSubmit(scope, context, it) } },
                )

                // The incoming pair is shown only once a language has been detected, read as
                // detected to mine.
                handle.detectedTheirs?.let { resolved ->
                    PairStatus(from = resolved, to = handle.mine, handle = handle)
                }

                HorizontalDivider()

                // Outgoing messages: what you write, and in which language it is sent.
                SwitchLine(
                    title = stringResource(R.string.chat_tr_outgoing),
                    detail = stringResource(
                        if (choice.outgoing) R.string.chat_tr_outgoing_on_detail
                        else R.string.chat_tr_outgoing_off_detail,
                    ),
                    checked = choice.outgoing,
                    onToggle = { on ->
                        translateSheetSet(scope, context, handle) {
                            // Toggling outgoing leaves userSet as it is, unlike switching incoming
                            // off.
                            it.copy(outgoing = on)
                        }
                    },
                )
                // "Their language" — the target of the reply, not the thing to detect.
                LanguagePicker(
                    title = stringResource(
                        if (handle.group) R.string.chat_tr_send_in else R.string.chat_tr_they_write_in,
                    ),
                    selected = choice.theirLanguage,
                    onPick = { language ->
                        translateSheetSet(scope, context, handle) { it.copy(theirLanguage = language) }
                    },
                    auto = handle.detectedTheirs?.let {
                        // The picker's current value is only the explicit choice, so null means
                        // automatic. The detail line shows the detected language when there is
                        // one.
                        stringResource(R.string.chat_tr_auto_detected, languageLabel(it))
                    } ?: stringResource(R.string.chat_tr_auto),
                )
                if (choice.outgoing) {
                    // The outgoing pair runs the other way, from mine to theirs. Theirs falls back
                    // to the detected language, and nothing is shown when neither is known.
                    theirs?.let { PairStatus(handle.mine, it, handle) }

                    // Sends the typed text alongside the translation.
                    SwitchLine(
                        title = stringResource(R.string.chat_tr_include_original),
                        detail = null,
                        checked = choice.includeOriginal,
                        onToggle = { on ->
                            translateSheetSet(scope, context, handle) {
                                it.copy(includeOriginal = on)
                            }
                        },
                    )
                }
                // Translation failing is shown here, with a retry.
                if (handle.translator.problem) {
                    // Shown only while the translator reports a problem. The retry is left to the
                    // translator itself.
                    Text(
                        stringResource(R.string.chat_tr_problem),
                        fontSize = AppType.bodySmall,
                    )
                    OutlinedButton(onClick = { handle.translator.retry() }) {
                        Text(stringResource(R.string.chat_tr_retry))
                    }
                }

                Text(
                    stringResource(R.string.chat_tr_privacy),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
            }
        },
    )
}

/** Patch the stored choice for a chat. */
private fun translateSheetSet(scope: kotlinx.coroutines.CoroutineScope, context: android.content.Context,
    handle: ChatTranslateHandle, edit: (ChatTranslateChoice) -> ChatTranslateChoice) {
    // The write runs later in scope and stops if scope is cancelled. The caller gets no result
    // back.
    scope.launch { ChatTranslateStore.set(context, handle.chatId, edit) }
}

/** Launch the sheet's submit work for the given value in [scope]. */
private fun translateSheetSubmit(scope: kotlinx.coroutines.CoroutineScope, context: android.content.Context,
    value: String) {
    scope.launch { saveMyLanguage(context, value) }
}

@Composable
private fun SwitchLine(
    title: String,
    detail: String?,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // The whole row toggles by sending !checked to onToggle, the same callback the switch uses.
    // The caller must update checked, or neither tap changes what is shown.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClickLabel = title, onClick = { onToggle(!checked) }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text all remaining width, which keeps the switch at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            if (detail != null)
                Text(detail, fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = checked, onCheckedChange = onToggle)
    }
}

// Titled dropdown of languages; the optional "auto" entry reports null to onPick.
@Composable
private fun LanguagePicker(
    title: String,
    selected: String?,
    auto: String?,
    onPick: (String?) -> Unit
) {
    var menuOpen by remember { mutableStateOf(false) }
    Column {
        Text(title, fontWeight = FontWeight.SemiBold)
        // The Box anchors the dropdown under the button.
        Box {
            OutlinedButton(onClick = { menuOpen = true }) {
                // With nothing selected the button shows the auto label, or stays blank when there
                // is no auto entry.
                Text(
                    text = selected?.let { languageLabel(it) } ?: auto ?: ""
                )
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The auto entry appears only when an auto label is given, and picking it reports
                // null rather than a code.
                auto?.let {
                    DropdownMenuItem(
                        text = { Text(it) },
                        onClick = { menuOpen = false; onPick(null) }
                    )
                }
                // Each item closes the menu before reporting the code.
                TranslateLanguages.ALL.forEach { language ->
                    DropdownMenuItem(
                        text = { Text(language.label) },
                        onClick = { menuOpen = false; onPick(language.code) }
                    )
                }
            }
        }
    }
}

// This file holds one part of the chat translation UI: the pair status block that shows
// whether the translation pack for a language pair is missing, ready, or needs downloading.
// Members used here but declared elsewhere in the file:
//   private fun languageLabel(code: String): String
//   @Composable private fun PackDownloadButton(packCode: String, state: TranslationPacks.State?)
//   @Composable private fun MobileDataLine()
/**
 * Shows the pack status for the selected language pair: a note when the
 * pair has no packs, a note when it is ready, or a download button for
 * each pack still missing. Shows nothing when both languages are the same
 * or the translator is unavailable.
 */
@Composable
private fun PairStatus(from: String, to: String, handle: ChatTranslateHandle) {
    if (from == to) return
    val translator = handle.translator
    if (!translator.available) return

    val ctx = LocalContext.current
    // Collected so that any pack change recomposes this block and invalidates the remembered
    // values keyed on it.
    val revision by TranslationPacks.revision.collectAsState()
    // packStates[pack] is null for a pack with no recorded state, so the button receives a
    // nullable state.
    val packStates by TranslationPacks.states.collectAsState()
    // Load the catalog only once.
    val catalog = remember { ModelCatalog.load(ctx) }
    // Keyed on `revision` too, so pack installs and deletions are picked up.
    val packs = remember(from, to, revision) { catalog?.packsFor(from, to) }
    // Keyed on revision like packs, so readiness is rechecked after a pack is installed or deleted
    // rather than kept from the first composition.
    val supported = remember(from, to, revision) { translator.ready(from, to) }

    when {
        // No catalog or no packs for this pair: there is nothing to download.
        packs == null -> Text(
            stringResource(
                R.string.chat_tr_pack_unsupported,
                languageLabel(from),
                languageLabel(to),
            ),
            fontSize = AppType.bodySmall,
        )
        // Checked after the null case, so a pair the catalog has no packs for shows the
        // unsupported note even if the translator reports it ready.
        supported -> Text(
            stringResource(
                R.string.chat_tr_pack_ready,
                languageLabel(from),
                languageLabel(to),
            ),
            fontSize = AppType.bodySmall,
        )
        else -> Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // If every listed pack is already installed but the pair is still not ready, no
            // buttons follow and only the notes are shown.
            Text(
                stringResource(
                    R.string.chat_tr_pack_needed,
                    languageLabel(from),
                    languageLabel(to),
                ),
                fontSize = AppType.bodySmall,
            )
            // Only offer the packs that are not installed yet.
            packs.filter { !TranslationPacks.installed(ctx, it) }.forEach { pack ->
                PackDownloadButton(pack, packStates[pack])
            }
            MobileDataLine()
            Text(
                stringResource(R.string.chat_tr_download_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
    }
}

/**
 * A download prompt for a language pack: while the download runs it shows the percentage, a progress
 * bar and a cancel button; otherwise a Download button with the pack size, preceded by the reason
 * when the last download stopped.
 *
 * The progress text is a polite live region, so a screen reader announces it as it changes.
 */
@Composable
private fun PackDownloadButton(language: String, state: TranslationPacks.State?) {
    val context = LocalContext.current
    // The catalog is read once per language, not on every recomposition. A missing catalog or pack
    // shows a size of 0.
    val sizeMb = remember(language) {
        ModelCatalog.load(context)?.pack(language)?.let { megabytes(it.bytes) } ?: 0L
    }
    // Every state other than Running, including a stopped one, falls to the Download branch, so
    // the same button starts a retry.
    when (state) {
        is TranslationPacks.State.Running -> Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.chat_tr_downloading, languageLabel(language), state.percent),
                fontSize = AppType.bodySmall,
                // "55%" is heard, not read off a bar it cannot see.
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            LinearProgressIndicator(
                progress = { state.percent / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
            // Cancel is keyed by language alone, the same key that download starts with.
            TextButton(onClick = { TranslationPacks.cancel(language) }) {
                Text(stringResource(R.string.chat_tr_cancel_download))
            }
        }

        else -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A download that stopped says why.
            (state as? TranslationPacks.State.Stopped)?.let {
                // The reason sits above the button, so it is read before the retry action.
                Text(
                    stringResource(downloadProblem(it.result)),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = AppType.labelMedium,
                )
            }
            Button(onClick = { TranslationPacks.download(context, language) }) {
                Text(stringResource(R.string.chat_tr_download, languageLabel(language), sizeMb.toInt()))
            }
        }
    }
}

/**
 * The message shown for a stopped download's result; Done and Failed share the generic failure text.
 */
private fun downloadProblem(result: DownloadResult): Int = when (result) {
    DownloadResult.NeedsWifi -> R.string.chat_tr_download_wifi
    DownloadResult.NoNetwork -> R.string.chat_tr_download_offline
    DownloadResult.ChecksumMismatch -> R.string.chat_tr_download_mismatch
    DownloadResult.NoSpace -> R.string.chat_tr_download_space
    DownloadResult.Failed, DownloadResult.Done -> R.string.chat_tr_download_failed
}

// Checkbox row toggling whether translation may use mobile data.
@Composable
private fun MobileDataLine() {
    val context = LocalContext.current
    // The stored setting is read once per composition entry; each toggle writes it back to the
    // store at once.
    var allowed by remember { mutableStateOf(ChatTranslateStore.allowsMobileData(context)) }
    Row(
        modifier = Modifier.clickable {
            allowed = !allowed
            ChatTranslateStore.setAllowsMobileData(context, allowed)
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the box and tapping the row both update the state and the store, so either path
        // leaves them matching.
        Checkbox(
            checked = allowed,
            onCheckedChange = {
                allowed = it
                ChatTranslateStore.setAllowsMobileData(context, it)
            },
        )
        Text(
            text = stringResource(R.string.chat_tr_mobile_data),
            fontSize = AppType.bodySmall,
        )
    }
}

@Composable
private fun lineText(line: TranslateLine): String = when (line) {
    is TranslateLine.TranslatedFrom ->
        stringResource(R.string.chat_tr_translated_from, languageLabel(line.code))
    TranslateLine.Translating -> stringResource(R.string.chat_tr_translating)
    is TranslateLine.SenderTranslated ->
        stringResource(R.string.chat_tr_sender_translated, languageLabel(line.from))
    is TranslateLine.YouTranslated ->
        stringResource(R.string.chat_tr_you_translated, languageLabel(line.to))
}

// Flips through the handle's translator, or toggles the loose flip state when there is no handle.
private fun doFlip(handle: ChatTranslateHandle?, entry: ChatEntry) {
    // With a handle, looseFlips is never touched.
    if (handle != null) {
        handle.translator.flip(entry)
        return
    }
    val key = ChatTranslator.key(entry)
    // Clearing a flip removes the key rather than storing false, so the map only ever holds
    // flipped entries.
    if (looseFlips[key] == true) {
        looseFlips.remove(key)
        return
    }
    looseFlips[key] = true
}

@Composable
fun TranslatedMessageText(
    entry: ChatEntry,
    text: String,
    color: Color,
    content: @Composable (String) -> Unit,
) {
    val handle = LocalChatTranslate.current
    if (handle != null) {
        // Re-requests the translation whenever the entry's time, its text, the handle's
        // translating or mine flags, or the translator generation change, so a new generation
        // refreshes bubbles that are already on screen.
        LaunchedEffect(
            entry.at, text,
            handle.translating, handle.mine, handle.translator.generation,
        ) { handle.need(entry) }
    }
    // Without a handle, or when it has nothing for this entry, fall back to the default rules.
    val translation = handle?.bubble(entry)
        ?: TranslateUiRules.bubble(
            entry, false, "", null, null, false,
            looseFlips[ChatTranslator.key(entry)] == true,
        )
    // With no translation, the text renders plainly and gets no flip click handler.
    if (translation == null) {
        content(text)
        return
    }
    val onClick = { doFlip(handle, entry) }
    TranslatedBubble(
        translation = translation,
        color = color,
        onFlip = onClick,
        content = content,
    )
}

/**
 * Wraps a bubble's text as a translated line: the shown text, a faint inline spinner while the
 * translation is pending, and a small globe label that flips between original and translation
 * on tap when the line can flip.
 */
@Composable
fun TranslatedBubble(
    translation: BubbleTranslation,
    color: Color,
    onFlip: () -> Unit,
    content: @Composable (String) -> Unit,
) {
    val reduceMotion = com.renvotro.midnightmessenger.ui.rememberReducedMotion()
    val rotation = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    /** The Y-axis spin: rotate to 90°, swap the line text behind the edge-on moment, unrotate. */
    fun flip() {
        scope.launch {
            // With reduced motion the text swaps at once and the rotation is never touched.
            if (reduceMotion) {
                if (translation.canFlip) onFlip()
                return@launch
            }
            // Starting a new animation on the Animatable cancels one still running, so a repeat
            // tap restarts the spin from flat.
            rotation.snapTo(0f)
            rotation.animateTo(90f, tween(180, easing = FastOutLinearInEasing))
            // The text swaps while the box is edge-on at 90°, so the change is not seen.
            if (translation.canFlip) onFlip()
            // Jumping to -90° and easing back to 0 finishes the spin in the same direction, so the
            // line seems to turn over rather than swing back.
            rotation.snapTo(-90f)
            rotation.animateTo(0f, tween(180, easing = LinearOutSlowInEasing))
        }
    }

    // With reduced motion on, snap the rotation flat in case motion was just switched off.
    LaunchedEffect(reduceMotion) {
        if (reduceMotion) rotation.snapTo(0f)
    }
    // This names the action a tap performs, so it is the opposite of what is shown now.
    val toggledDescription = stringResource(
        if (translation.showingOriginal) R.string.chat_tr_show_translation
        else R.string.chat_tr_show_original,
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.graphicsLayer {
                rotationY = rotation.value
                // Scaling by density keeps the perspective the same across screens; at density 3
                // the distance is 36.
                cameraDistance = 12f * density
            },
        ) { content(translation.shown) }
        Row(
            modifier = if (translation.canFlip) {
                // Tapping the label flips the line.
                Modifier.clickable(onClickLabel = toggledDescription) {
                    flip()
                }
            } else {
                Modifier
            },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (translation.pending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(10.dp),
                    color = color.copy(alpha = 0.75f),
                    strokeWidth = 1.5.dp,
                )
            }
            // Globe label, plus the flip action when the line can flip.
            val label = buildString {
                append("🌐 ")
                append(lineText(translation.line))
                // The action text is added only when the row is clickable.
                if (translation.canFlip) append(" · ").append(toggledDescription)
            }
            Text(text = label, color = color.copy(alpha = 0.75f), fontSize = AppType.labelMedium)
        }
    }
}

/** Live preview under the composer: the translated draft, a "Translating…" indicator,
 *  a failure note, or a prompt to get the missing language pack. Shown only when
 *  translatesDraft allows translating the draft. */
@Composable
internal fun OutgoingTranslationRow(
    handle: ChatTranslateHandle,
    draft: String,
    editing: Boolean,
) {
    // Re-evaluate when the outgoing target, draft, edit state, pack downloads, or
    // pair change.
    val target = handle.outgoingTarget
    val shouldPreview = com.renvotro.midnightmessenger.translate.TranslateUiRules
        .translatesDraft(target, editing, draft)
    val packsRevision by TranslationPacks.revision.collectAsState()
    // Any key change cancels the running effect, so the delay below acts as a debounce: only a
    // draft left unchanged for 450 ms reaches previewOutgoing. Keying on packsRevision retries the
    // preview once a pack finishes downloading.
    LaunchedEffect(shouldPreview, target, draft, handle.mine, packsRevision) {
        // Clearing here drops any earlier preview, so a stale result cannot resurface when
        // previewing turns back on.
        if (!shouldPreview || target == null) {
            handle.translator.clearOutgoing()
            return@LaunchedEffect
        }
        kotlinx.coroutines.delay(450) // debounce keystrokes
        handle.translator.previewOutgoing(draft, handle.mine, target)
    }
    if (!shouldPreview || target == null) return

    val cs = MaterialTheme.colorScheme
    val translator = handle.translator
    // packsRevision is a key so that a completed download recomputes readiness rather than keeping
    // the cached false.
    val ready = remember(handle.mine, target, packsRevision) { translator.ready(handle.mine, target) }
    // A result counts only while its source still equals the current draft. A translation of an
    // older draft is never shown, and the spinner appears during the debounce instead.
    val preview = if (translator.outgoingSource == draft) translator.outgoingText else null
    val failed = translator.outgoingSource == draft && translator.outgoingFailed
    val a11y = preview?.let { stringResource(R.string.chat_tr_will_send, it) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .background(cs.primary.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
            .padding(10.dp)
            .semantics(mergeDescendants = true) {
                // Set only when a preview exists; otherwise the merged child texts serve as the
                // description.
                if (a11y != null) contentDescription = a11y
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Falls back to a globe when the target has no known language entry.
        Text(text = TranslateLanguages.find(target)?.flag ?: "🌐", fontSize = AppType.titleMedium)
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.weight(1f),
        ) {
            // Branch order matters: a matching preview wins even if readiness has changed, and a
            // missing pack is reported before a failure, since a failure without the pack is
            // expected.
            when {
                preview != null -> {
                    Text(preview, fontSize = AppType.bodyMedium, maxLines = 4)
                    // Label: what is sent, plus the original-line notice.
                    val sendsIn = stringResource(
                        R.string.chat_tr_sends_in,
                        languageLabel(target),
                    )
                    val withOriginal = if (handle.choice.includeOriginal) {
                        " · " + stringResource(R.string.chat_tr_with_original)
                    } else ""
                    Text(
                        sendsIn + withOriginal,
                        color = cs.onSurfaceVariant,
                        fontSize = AppType.labelMedium,
                    )
                }
                !ready -> Text(
                    stringResource(R.string.chat_tr_preview_needs_pack, languageLabel(target)),
                    color = cs.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                    modifier = Modifier.clickable { handle.sheetOpen = true },
                )
                failed -> Text(
                    stringResource(R.string.chat_tr_preview_failed),
                    color = cs.error,
                    fontSize = AppType.labelMedium,
                )
                else -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                        Text(stringResource(R.string.chat_tr_translating), color = cs.onSurfaceVariant, fontSize = AppType.labelMedium)
                    }
                }
            }
        }
    }
}

/**
 * Lists every catalog language with an install or download row and offers deleting one pack or all
 * of them.
 */
@Composable
fun TranslationPacksDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the catalog loads once while the dialog stays composed.
    val catalog = remember { ModelCatalog.load(context) }
    val book by ChatTranslateStore.book.collectAsState()
    // Used below as a remember key, so install state and sizes are re-read whenever it changes;
    // without it they would stay cached from the first read.
    val packVersion by TranslationPacks.revision.collectAsState()
    val translator = remember { OnDeviceTranslator.get(context) }
    val packStates by TranslationPacks.states.collectAsState()
    // With no translator, every pack reads as not installed and no download buttons are shown.
    val engineReady = translator != null
    Dialog(onDismissRequest = onDismiss) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SwitchLine(
                    title = stringResource(R.string.chat_tr_auto_title),
                    detail = stringResource(R.string.chat_tr_auto_detail),
                    checked = book.autoIncoming,
                    onToggle = remember(scope, context) {
                        { checked: Boolean -> toggleTranslationPack(scope, context, checked) }
                    },
                )
                LanguagePicker(
                    title = stringResource(R.string.chat_tr_my_language),
                    selected = book.myLanguage,
                    auto = stringResource(
                        R.string.chat_tr_my_language_app,
                        languageLabel(ChatTranslateStore.myLanguage(book.settingMyLanguage(null) ?: book)),
                    ),
                    onPick = remember(scope, context) {
                        { code: String? ->
                            if (code != null) selectTranslationPack(scope, context, code)
                            else scope.launch { saveMyLanguageFromPacks(context, null) }
                            Unit
                        }
                    },
                )
                Text(
                    text = stringResource(R.string.chat_tr_privacy),
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                HorizontalDivider()
                Text(stringResource(R.string.chat_tr_manage_packs), fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.chat_tr_packs_intro), fontSize = AppType.bodySmall)
                if (!engineReady) {
                    Text(
                        text = stringResource(R.string.chat_tr_engine_unavailable),
                        fontSize = AppType.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Rebuilt on each recomposition while the rows are drawn; it must be filled before
                // the delete-all check at the end reads it.
                val installed = mutableListOf<String>()
                catalog?.languages?.forEach { code ->
                    val pack = catalog?.pack(code) ?: return@forEach
                    val version = packVersion
                    val isInstalled = remember(version, code) {
                        translator?.store?.isInstalled(pack) == true
                    }
                    if (isInstalled) {
                        installed += code
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (isInstalled) {
                            // Sums every direction of the pack, counting 0 when the store is
                            // absent. For example, directions of 12 MB and 13 MB show 25; toInt
                            // drops any fractional part.
                            val packBytes = remember(version, code) {
                                pack.directions.sumOf { direction ->
                                    translator?.store?.installedBytes(direction) ?: 0L
                                }
                            }
                            Text(
                                text = stringResource(
                                    R.string.chat_tr_pack_installed,
                                    languageLabel(code),
                                    megabytes(packBytes).toInt(),
                                ),
                            )
                            // Remembered per context and code so the button gets the same lambda
                            // across recompositions.
                            val onDelete = remember(context, code) {
                                { TranslationPacks.delete(context, code) }
                            }
                            TextButton(onClick = onDelete) {
                                Text(stringResource(R.string.action_delete))
                            }
                        } else {
                            Text(
                                text = stringResource(
                                    R.string.chat_tr_pack_available,
                                    languageLabel(code),
                                    megabytes(pack.bytes).toInt(),
                                ),
                            )
                            // Downloads need the engine; an installed pack can still be deleted
                            // without it.
                            if (engineReady) {
                                PackDownloadButton(
                                    language = code,
                                    state = packStates[code],
                                )
                            }
                        }
                    }
                }
                Text(
                    text = stringResource(R.string.chat_tr_pack_other_pairs),
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                MobileDataLine()
                Text(
                    text = stringResource(R.string.chat_tr_download_note),
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Shown only when at least one pack above was found installed.
                if (installed.isNotEmpty()) {
                    val onDeleteAll = remember(context) { { TranslationPacks.deleteAll(context) } }
                    TextButton(onClick = onDeleteAll) {
                        Text(stringResource(R.string.chat_tr_delete_all))
                    }
                }
        }
    }
}

/** Switches the translation pack setting in the background. */
private fun toggleTranslationPack(
    scope: CoroutineScope,
    context: Context,
    enabled: Boolean,
) {
    // Returns at once; the toggle runs in scope and stops if the scope is cancelled.
    scope.launch { TranslatePackActions.toggle(context, enabled) }
}

/** Applies the chosen translation pack in the background. */
private fun selectTranslationPack(
    scope: CoroutineScope,
    context: Context,
    packId: String,
) {
    // Callers cannot await this selection.
    scope.launch { TranslatePackActions.select(context, packId) }
}

/** The packs dialog's two settings: automatic translation of incoming messages, and my language. */
private object TranslatePackActions {
    suspend fun toggle(context: Context, enabled: Boolean) = setAutoIncoming(context, enabled)

    suspend fun select(context: Context, packId: String) = saveMyLanguageFromPacks(context, packId)
}
