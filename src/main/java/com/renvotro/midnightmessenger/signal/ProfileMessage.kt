package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.annotation.StringRes

/**
 * One typed line of profile copy. Model-layer messages/validators describe a
 * string (a resource + optional args, or raw text) instead of English; the UI
 * resolves it with [text].
 */
data class ProfileMessage(
    @StringRes val res: Int,
    val args: List<Any> = emptyList(),
    val raw: String? = null,
) {
    /**
     * A non-null raw wins, and res and args are then ignored; otherwise args fill the resource's
     * format placeholders.
     */
    fun text(context: Context): String =
        raw ?: context.getString(res, *args.toTypedArray())
}
