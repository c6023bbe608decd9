package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ChatTranslateBook
import com.renvotro.midnightmessenger.translate.ChatTranslateStore
import com.renvotro.midnightmessenger.translate.OnDeviceTranslator

/** Saves the user's own language chosen in the translate sheet. */
suspend fun saveMyLanguage(context: Context, code: String) =
    ChatTranslateStore.update(context) { it.settingMyLanguage(code) }

/** Saves the user's own language chosen in the translation packs dialog. */
suspend fun saveMyLanguageFromPacks(context: Context, code: String) =
    ChatTranslateStore.update(context) { it.settingMyLanguage(code) }

/** Turns automatic translation of incoming messages on or off. */
suspend fun setAutoIncoming(context: Context, on: Boolean) =
    ChatTranslateStore.update(context) { it.settingAutoIncoming(on) }

/** Close all translator sessions. Called when the chat translation effect is disposed. */
internal suspend fun closeTranslator(translator: OnDeviceTranslator) = translator.closeAll()
