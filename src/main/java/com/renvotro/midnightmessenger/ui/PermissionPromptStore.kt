package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted prompt bookkeeping: which permissions have been asked for, whether
 * the in-app screen for an ask was already shown, and when the user chose
 * "not now".
 */
object PermissionPromptStore {
    /**
     * Changing this name starts every user with no recorded asks.
     */
    private const val PREFS = "permission_prompts_v1"
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * One recorded permission marks the whole set as asked. An empty array is false.
     */
    fun askedBefore(context: Context, permissions: Array<String>): Boolean =
        permissions.any { prefs(context).getBoolean("asked:$it", false) }

    fun markAsked(context: Context, permissions: Array<String>) {
        val editor = prefs(context).edit()
        // All permissions go into one editor and one apply, so they are written together.
        permissions.forEach { editor.putBoolean("asked:$it", true) }
        editor.apply()
    }

    fun shown(context: Context, kind: PermissionKind): Boolean =
        prefs(context).getBoolean("shown:${kind.key}", false)

    fun markShown(context: Context, kind: PermissionKind) {
        prefs(context).edit().putBoolean("shown:${kind.key}", true).apply()
    }

    /** Marks the ask as shown and records when the user declined it. */
    fun markNotNow(context: Context, kind: PermissionKind) {
        // Shown flag and decline time are written in one edit, so neither lands without the other.
        prefs(context).edit()
            .putBoolean("shown:${kind.key}", true)
            .putLong("notNow:${kind.key}", System.currentTimeMillis())
            .apply()
    }
}
