package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.translate.ChatTranslateStore
import com.renvotro.midnightmessenger.translate.ChatTranslator
import com.renvotro.midnightmessenger.translate.TranslateLine
import com.renvotro.midnightmessenger.translate.TranslateUiRules
import com.renvotro.midnightmessenger.ui.AppType

/**
 * A null default means bubbles outside a provider keep their flip state in looseFlips.
 */
internal val LocalChatTranslate = compositionLocalOf<ChatTranslateHandle?> { null }

// Flip state for bubbles rendered without a translate handle, keyed by ChatTranslator.key.
private val looseFlips = mutableStateMapOf<String, Boolean>()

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
            style = AppType.bodySmall,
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
        onClick = onClick,
        content = content,
    )
}
