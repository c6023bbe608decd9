package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * The on/off switch for link previews, kept in shared preferences.
 * Default ON.
 */
object LinkPreviewSettings {

    private const val PREFS = "link_previews"
    private const val ON = "on"

    /**
     * A missing key reads as true, so previews stay on until turned off.
     */
    fun isOn(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ON, true)

    fun set(context: Context, on: Boolean) {
        // apply() writes to disk later, but isOn sees the new value at once.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(ON, on).apply()
    }
}
