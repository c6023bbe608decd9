package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R

/**
 * The fixed resolver that turns a failure code into the two-line
 * plain-language message shown to users (title, then body), so every
 * failure has exactly one consistent copy.
 *
 * The offline banner and the status lines below have no [ErrorCode] — they
 * are not failures.
 */
object ErrorCatalog {

    /**
     * Banner shown while this device is offline. Not a failure, so
     * deliberately absent from [ErrorCode].
     */
    @StringRes
    val OFFLINE_BANNER: Int = R.string.err_offline_banner

    /**
     * Short status line shown while an unsent message is being retried. Not a
     * failure, so deliberately absent from [ErrorCode].
     */
    @StringRes
    val TRYING_AGAIN: Int = R.string.err_trying_again

    /**
     * Secondary line rendered beneath an outgoing message. Not a failure, so
     * absent from [ErrorCode].
     */
    @StringRes
    val NOT_SENT_META: Int = R.string.err_not_sent_meta

    /**
     * The catalog entry for a protocol [code], or null when there is none — in
     * which case the caller shows its generic failure copy instead.
     */
    fun of(code: String): ErrorCode? = ErrorCode.entries.firstOrNull { it.code == code }

    /**
     * The catalog entry whose [ErrorCode.title] is [res], or null when the
     * resource belongs to no catalog code.
     */
    fun byTitle(@StringRes res: Int): ErrorCode? =
        ErrorCode.entries.firstOrNull { it.title == res }

    /**
     * The two-line message for [code], resolved in the current locale: the
     * [ErrorCode.title] line, then the [ErrorCode.body] line.
     */
    fun line(context: Context, code: ErrorCode): String =
        context.getString(code.title) + "\n" + context.getString(code.body)
}
