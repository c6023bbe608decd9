/*
 * Persists the chat-money privacy default in a private shared-preferences file, saving its wire
 * string under one key and restoring it through PrivacyDefault.parse, which gets null before
 * anything is saved.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.wallet.ChatMoney

/**
 * Stores the ChatMoney.PrivacyDefault choice in shared preferences.
 */
object ChatMoneyPrefs {
    private const val FILE = "chat_money_v1"
    private const val KEY = "privacyDefault"

    fun load(context: Context): ChatMoney.PrivacyDefault =
        ChatMoney.PrivacyDefault.parse(
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null),
        )

    fun save(context: Context, value: ChatMoney.PrivacyDefault) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after sees the new value.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, value.wire).apply()
    }
}
