package com.renvotro.midnightmessenger.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Best-effort incognito keyboard preference (advisory; IME may ignore). Default ON. */
object IncognitoKeyboard {
    const val LABEL = "Incognito keyboard"
    const val DETAIL = "Asks your keyboard not to learn from what you type (keyboards may ignore this)."
    private const val PREFS = "privacy_keyboard_v1"
    private const val KEY = "incognito"
    private val enabledFlow = MutableStateFlow(true)
    @Volatile private var loaded = false

    fun state(context: Context): StateFlow<Boolean> {
        if (!loaded) {
            // A missing key reads as true, matching the flow's initial value.
            enabledFlow.value = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)
            loaded = true
        }
        return enabledFlow
    }

    /**
     * Runs the one-time prefs load first if it hasn't happened yet.
     */
    fun isEnabled(context: Context): Boolean = state(context).value

    fun setEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, enabled).apply()
        // Marks the value as loaded, so a later state() never re-reads prefs over it; apply()
        // writes in the background.
        loaded = true
        enabledFlow.value = enabled
    }

    /** NO_PERSONALIZED_LEARNING flag (0x01000000) applied when [enabled], else unchanged. */
    fun imeOptions(current: Int, enabled: Boolean): Int =
        if (enabled) current or 0x01000000 else current
}
