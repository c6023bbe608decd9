package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The built-in getting-started chat, shown only on an empty list, only until it is hidden.
 */
object ExampleChat {

    private const val PREFS = "example_chat_v1"
    private const val HIDDEN = "hidden"

    /** Observable so Compose follows it. Initialized from disk on first use; [hide] flips it in
     *  memory immediately and persists to disk. */
    private var hiddenState: Boolean? by mutableStateOf(null)

    fun hidden(context: Context): Boolean {
        hiddenState?.let { return it }
        val disk = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(HIDDEN, false)
        hiddenState = disk
        return disk
    }

    /** Hides the example chat for good. */
    fun hide(context: Context) {
        if (hiddenState == true) return
        hiddenState = true
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(HIDDEN, true).apply()
    }

    /** Fewer messages at large font scales. */
    fun messageCount(fontScale: Float): Int = if (fontScale > 1.5f) 2 else 4

    /** Shown only while the chat list is empty and it has not been hidden. */
    fun shows(chatsEmpty: Boolean, hidden: Boolean): Boolean = chatsEmpty && !hidden
}
