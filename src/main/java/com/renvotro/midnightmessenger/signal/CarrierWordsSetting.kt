/*
 * Holds one boolean preference, defaulting to false, read from private shared preferences once and
 * then served from a Compose state, so readers recompose when set changes it.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf

object CarrierWordsSetting {
    private const val PREFS = "chat_look_v1"
    private const val KEY = "carrier_words"

    private val on = mutableStateOf(false)
    private var loaded = false

    fun isOn(context: Context): Boolean {
        if (!loaded) {
            on.value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY, false)
            loaded = true
        }
        return on.value
    }

    fun set(context: Context, value: Boolean) {
        // apply writes in the background, while the in-memory state changes right away.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, value).apply()
        on.value = value
        loaded = true
    }
}
