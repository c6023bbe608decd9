package com.renvotro.midnightmessenger.calling

/**
 * One row in the recents tab. Its text form is redacted
 * (`RecentCall(redacted)`) so numbers never end up in logs.
 */
class RecentCall(
    val id: String,
    val kind: RecentKind,
    val direction: RecentDirection,
    /** When the call was placed or received, millis. */
    val at: Long,
    /** Seconds the call lasted. */
    val seconds: Int,
    /** The number, where the row has one. Never logged. */
    val number: String? = null,
    /** The account the call belongs to, where the row has one. */
    val accountId: String? = null,
    val video: Boolean = false,
) {
    /**
     * Fixed text keeps the number, account and id out of logs and string templates. As a plain
     * class, it compares by identity.
     */
    override fun toString() = "RecentCall(redacted)"
}
