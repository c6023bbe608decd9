package com.renvotro.midnightmessenger.widgets

import java.util.Locale

/**
 * [toString] is deliberately redacted: this holds a name, an account id and
 * avatar bytes.
 */
class WidgetPerson(
    val slot: Int,
    /** Null for a favourite without an account id. */
    val accountId: String?,
    val lookup: String?,
    val name: String,
    val photoJpeg: ByteArray?,
    val canCall: Boolean,
) {
    /**
     * Name, account id and photo bytes stay out of logs and crash reports.
     */
    override fun toString(): String = "WidgetPerson(redacted)"

    /** Stable, lowercased id for the avatar. */
    val avatarId: String get() = (accountId ?: "contact:$name").lowercase(Locale.ROOT)
}
