package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlin.text.Regex

/**
 * How an official notice is presented: the kind's tag, a fitting emoji,
 * and the normalized words.
 */
object OfficialNoticeFormat {
    /** The emoji for a kind; the generic moon for anything unknown. */
    fun icon(kind: String): String = when (kind) {
        "owner_100" -> "📣"
        "pack" -> "🎁"
        "referral" -> "🤝"
        "cell_online" -> "🟢"
        "cell_offline" -> "🔴"
        "cell_moved" -> "🛰"
        "cell_owner_pending", "cell_operator_certified" -> "🛰"
        else -> "🌙"
    }

    /** The kind tag; null for a kind we do not recognize, rather than
     *  showing the raw wire name as if it were a label. */
    fun label(kind: String): String? = when (kind) {
        "referral" -> "Referral · confirmed connections only, no payment"
        "pack" -> "Sticker pack unlocked"
        "tier" -> "Founding tier"
        "cell_owner_pending" -> "Loft linked"
        "cell_operator_certified" -> "Loft keeper"
        "cell_online" -> "Loft back online"
        "cell_offline" -> "Loft offline"
        "cell_moved" -> "Loft moved"
        else -> null
    }

    /**
     * Runs after the trim and before the 500-character cap, so whitespace runs never use up the
     * cap; "  a \n\n b " becomes "a b".
     */
    private val WHITESPACE = Regex("\\s+")

    /** Length ceiling for the display text. */
    private const val MAX_TEXT = 500

    /** Normalized display text: edges trimmed, whitespace runs collapsed to
     *  a single space, and capped at [MAX_TEXT] characters. */
    fun text(raw: String): String = raw.trim().replace(WHITESPACE, " ").take(MAX_TEXT)

    /** The normalized text with loft ids replaced by their names where
     *  known; [context] may be null. */
    fun display(raw: String, context: Context? = null): String =
        withLoftNames(text(raw), context)

    /** The alert's one-line headline: icon and the user's words. */
    fun line(kind: String, raw: String, context: Context? = null): String =
        icon(kind) + " " + display(raw, context)
}
