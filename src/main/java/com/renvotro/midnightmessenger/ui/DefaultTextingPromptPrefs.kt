/*
 * Stores one boolean in a private SharedPreferences file. dismissed returns false until dismiss
 * has run, and dismiss saves the value with apply, which writes in the background.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

/** Whether the default-texting prompt has been dismissed. */
object DefaultTextingPromptPrefs {
    private const val PREFS = "default_texting_prompt"

    fun dismissed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("dismissed", false)

    fun dismiss(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("dismissed", true).apply()
    }
}
