package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.signalpilot.AutoTranslateAction
import com.renvotro.midnightmessenger.signalpilot.AutoTranslateAnswer
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppType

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
